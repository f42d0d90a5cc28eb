// Stand-in for the host server's com.crushftp.client.File_S, which is not to be had here:
// a plain java.io.File, as the plug-in uses it.
package com.crushftp.client;

import java.io.File;

public class File_S extends File {

	public File_S(String path) {
		super(path);
	}
}
