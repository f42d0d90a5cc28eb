// The host's part, as a file server does it: a prefs folder with the WebInterface/ folder it serves,
// the plug-in's settings kept there between runs, the passwords stored encrypted, run(info) called
// and its result printed.
// Usage: PluginHost PREFS_FOLDER action=fetch_certs|revoke_certs domains=a.example,b.example key=value ...
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import com.crushftp.client.Common;

public class PluginHost {

	public static void main(String[] args) throws Exception {
		// The trailing slash matters because every path below is built by concatenation, such as
		// prefs + "WebInterface/".
		String prefs = new File(args[0]).getAbsolutePath() + "/";
		System.setProperty("crushftp.prefs", prefs);
		new File(prefs + "WebInterface/").mkdirs();

		LetsEncrypt.Start plugin = new LetsEncrypt.Start();
		File saved = new File(prefs + "LetsEncrypt.properties");
		// A saved file replaces the defaults entirely. Keys missing from it are not filled in from
		// getDefaults().
		Properties settings = plugin.getDefaults();
		if (saved.exists()) {
			settings = new Properties();
			try (FileInputStream in = new FileInputStream(saved)) {
				settings.load(in);
			}
		}
		plugin.setSettings(settings);

		Properties info = new Properties();
		for (int x = 1; x < args.length; x++) {
			// The text is split at the first '=', so "key=a=b" gives the value "a=b". An argument
			// with no '=' makes substring(0, -1) throw.
			String key = args[x].substring(0, args[x].indexOf('='));
			String value = args[x].substring(args[x].indexOf('=') + 1);
			// Both passwords are handed over in the host's encrypted form, as the host keeps them.
			info.put(key, key.equals("keystore_pass") || key.equals("key_pass") ? Common.encryptDecrypt(value, true) : value);
		}
		// This is forced on because a run with enabled=false leaves STATUS unset.
		info.put("enabled", "true");
		plugin.run(info);

		// The settings are written after the run, so the next run starts from whatever this one
		// changed.
		try (FileOutputStream out = new FileOutputStream(saved)) {
			plugin.getSettings().store(out, "LetsEncrypt plug-in settings");
		}
		System.out.println("STATUS: " + info.getProperty("STATUS", ""));
		if (info.get("ERROR") != null) {
			System.out.println("ERROR: " + info.get("ERROR"));
		}
	}
}
