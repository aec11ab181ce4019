package telvevik.fcpro.example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import telvevik.fcpro.client.FCproClient;
import telvevik.fcpro.client.FCproJob;
import telvevik.fcpro.client.FCproSetting;

/**
 * Example: converts a file with FCproClient. It lists the server's settings,
 * uploads the file with a profile and that profile's additional outputs, waits
 * for completion, downloads every result beside the file and prints the job.
 * 
 * Arguments: endpoint user password apiHash file profile
 */
public class ConvertFile {

	public static void main(String[] args) {
		FCproClient client = new FCproClient();
		client.setEndpoint(args[0]);
		client.setUser(args[1]);
		client.setPassword(args[2]);
		client.setApiHash(Integer.parseInt(args[3]));
		File file = new File(args[4]);
		String profile = args[5];

		List<String> additionals = new ArrayList<String>();
		for (FCproSetting setting : client.getSettings()) {
			System.out.println(setting);
			if (setting.getSettingsName().equals(profile)) {
				// The last setting with this name wins; if none matches, no additional outputs are
				// asked for.
				additionals = setting.getAdditonalOutput();
			}
		}

		// The extension is the text after the last dot, so "letter.txt" gives "txt". A name
		// without a dot gives the whole name.
		String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1);
		String guid = client.upload(file, ext, profile, additionals, file.getName()).getGuid();
		System.out.println("finished: " + client.waitForCompletion(guid, 60000, 500));

		int count = client.getResultCount(guid);
		for (int i = 0; i < count; i++) {
			String resultExt = client.getResultExt(guid, i);
			// The index keeps results with the same extension apart: "letter.txt" gives
			// "letter.txt.0.pdf", then "letter.txt.1.txt".
			File result = new File(file.getPath() + "." + i + "." + resultExt);
			client.download(guid, result, i);
			System.out.println(result + ": " + resultExt + ", " + client.getResultMimetype(guid, i));
		}
		FCproJob job = client.getJob(guid);
		System.out.println(job);
	}
}
