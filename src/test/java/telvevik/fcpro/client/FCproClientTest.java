/*
 * Runs FCproClient end to end against an FCproServerStub that is started on a free localhost port
 * before each test and stopped after it, so no jobs, enumerations or start/stop state carry over
 * between tests. Each test builds clients through client(...) with a user, password and API hash.
 * It uploads small text documents through upload(...) or a temporary file, then checks status,
 * results, job listings, paging, cleanup or queue figures. The asserted page counts are one more
 * than the number of form feeds in the text, so "one\ftwo\fthree" counts three. Tests that need
 * jobs to stay queued call stopServer first, and call startServer before they wait.
 */
package telvevik.fcpro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvevik.fcpro.stub.FCproServerStub;

/**
 * The jobs of FCproClient against the FCpro server stand-in, and its config in
 * stubs/fcpro-server.json.
 */
public class FCproClientTest {

	/**
	 * The API hash that every client sends; the tests expect the server to accept it and to refuse
	 * API_HASH + 1 with ApiKeyInvalidException.
	 */
	private static final int API_HASH = 20479;

	/**
	 * JUnit gives each test a fresh temporary directory for uploaded and downloaded files and
	 * deletes it after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FCproServerStub server;
	private FCproClient client;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the server take a free port, which client() reads back through getPort. A
		// new server per test starts with no jobs, and the exact job counts and orders asserted
		// below depend on that.
		server = new FCproServerStub(0, "stubs/fcpro-server.json");
		client = client("admin", "secret", API_HASH);
	}

	@After
	public void stopServer() {
		// Runs even when a test fails, so each server's port is released before the next test
		// starts its own.
		server.stop();
	}

	/**
	 * Builds a separate client for any credentials, so tests can act as another user or send wrong
	 * credentials without touching the shared client.
	 */
	private FCproClient client(String user, String password, int apiHash) {
		FCproClient fcpro = new FCproClient();
		fcpro.setEndpoint("http://localhost:" + server.getPort());
		fcpro.setUser(user);
		fcpro.setPassword(password);
		fcpro.setApiHash(apiHash);
		return fcpro;
	}

	/**
	 * Uploads the text as UTF-8 with ext txt and no additional outputs (null), and returns only
	 * the job GUID. It does not wait, so callers that need the job converted must call
	 * waitForCompletion.
	 */
	private static String upload(FCproClient fcpro, String text, String profile, String label) {
		byte[] document = text.getBytes(StandardCharsets.UTF_8);
		return fcpro.upload(new ByteArrayInputStream(document), "txt", profile, null, label).getGuid();
	}

	@Test
	public void connectChecksApiHashAndPassword() {
		assertEquals(FCproServerStub.VERSION, client.getServerVersion());
		try {
			// Right user and password but the wrong hash must fail specifically with
			// ApiKeyInvalidException.
			client("admin", "secret", API_HASH + 1).getServerVersion();
			fail("wrong API hash passed");
		} catch (ApiKeyInvalidException expected) {
		}
		try {
			// A wrong password only has to fail with some RuntimeException whose message names
			// HTTP status 401; the exception type is not fixed here.
			client("admin", "wrong", API_HASH).getServerVersion();
			fail("wrong password passed");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("401"));
		}
	}

	@Test
	public void adminListsUsersAndStopsAndStartsConversion() {
		// Users are expected in this order: admin with permissions 3 first, clerk with 1 second.
		FCproUser admin = client.getUsers().get(0), clerk = client.getUsers().get(1);
		assertEquals("admin", admin.getUserName());
		assertEquals(3, admin.getPermissions());
		assertEquals("clerk", clerk.getUserName());
		assertEquals(1, clerk.getPermissions());

		assertTrue(client.isStarted());
		client.stopServer();
		assertFalse(client.isStarted());
		// While conversion is stopped, the upload stays UPLOADED, so waitForCompletion, polling
		// every 50 ms, gives up after 200 ms with TransformationTimedOutException.
		String guid = upload(client, "queued", "Office", "queued");
		try {
			client.waitForCompletion(guid, 200, 50);
			fail("a stopped server converted");
		} catch (TransformationTimedOutException expected) {
		}
		assertEquals(FCproStatus.UPLOADED, client.getStatus(guid));
		client.startServer();
		// Once conversion is started again, the same queued job must convert within 5000 ms.
		assertEquals(FCproStatus.CONVERTED, client.waitForCompletion(guid, 5000, 50));
	}

	@Test
	public void settingsGetPdfWhereTheServerLacksIt() {
		// The settings are keyed by name so the checks do not depend on the order the server
		// returns them in; the size check of 2 also means the names are distinct, since a
		// duplicate would collapse into one entry.
		Map<String, FCproSetting> settings = new HashMap<String, FCproSetting>();
		for (FCproSetting setting : client.getSettings()) {
			settings.put(setting.getSettingsName(), setting);
		}
		assertEquals(2, settings.size());
		FCproSetting office = settings.get("Office");
		assertEquals("Office documents and text to PDF", office.getDescription());
		assertEquals("Office", office.getEngineName());
		assertEquals(Arrays.asList("txt", "html"), office.getAdditonalOutput());
		// pdf is expected first in the output formats, ahead of the additional outputs txt and
		// html.
		assertEquals(Arrays.asList("pdf", "txt", "html"), office.getOutputFormats());
		FCproSetting ocr = settings.get("OCR");
		assertEquals(Arrays.asList("pdf", "tif", "png"), ocr.getInputFormats());
		// Each MT list runs parallel to its format list: the mime type at index i belongs to the
		// format at index i, for example tif with image/tiff.
		assertEquals(Arrays.asList("application/pdf", "image/tiff", "image/png"), ocr.getInputFormatsMT());
		assertEquals(Arrays.asList("pdf", "txt"), ocr.getOutputFormats());
		assertEquals(Arrays.asList("application/pdf", "text/plain"), ocr.getOutputFormatsMT());
	}

	@Test
	public void convertDocumentAndFetchResults() throws IOException {
		// The form feed makes this a two-page document. Each downloaded result below is compared
		// with these exact bytes.
		byte[] document = "page one\fpage two".getBytes(StandardCharsets.UTF_8);
		File file = folder.newFile("letter.txt");
		Files.write(file.toPath(), document);
		// Asking for txt and html besides the main result gives three results: index 0 pdf, 1 txt,
		// 2 html.
		String guid = client.upload(file, "txt", "Office", Arrays.asList("txt", "html"), "letter").getGuid();
		assertEquals(FCproStatus.CONVERTED, client.waitForCompletion(guid, 5000, 50));

		assertEquals(3, client.getResultCount(guid));
		String[][] results = { { "pdf", "application/pdf" }, { "txt", "text/plain" }, { "html", "text/html" } };
		for (int i = 0; i < results.length; i++) {
			assertEquals(results[i][0], client.getResultExt(guid, i));
			assertEquals(results[i][1], client.getResultMimetype(guid, i));
		}
		File pdf = folder.newFile("letter.pdf");
		client.download(guid, pdf);
		assertArrayEquals(document, Files.readAllBytes(pdf.toPath()));
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		// The three-argument download picks result 2, the html, and writes it into a stream
		// instead of a file.
		client.download(guid, html, 2);
		assertArrayEquals(document, html.toByteArray());
		// Downloading moves the job from CONVERTED to DOWNLOADED.
		assertEquals(FCproStatus.DOWNLOADED, client.getStatus(guid));
		try {
			// Index 3 is one past the last of the three results and must fail with 404 in the
			// message.
			client.download(guid, new ByteArrayOutputStream(), 3);
			fail("downloaded a result that is not there");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("404"));
		}

		// An unknown profile is still accepted at upload; the failure shows only when waiting, as
		// CONVERSION_ERROR.
		String unknownProfile = upload(client, "text", "NoSuchProfile", "bad");
		assertEquals(FCproStatus.CONVERSION_ERROR, client.waitForCompletion(unknownProfile, 5000, 50));
	}

	@Test
	public void lookUpJobs() {
		FCproClient clerk = client("clerk", "clerk", API_HASH);
		String report = upload(client, "one\ftwo\fthree", "Office", "report");
		String note = upload(clerk, "note", "Office", "note");
		String failed = upload(client, "bad", "NoSuchProfile", "bad");
		// Only note is waited for, yet report, uploaded before it, is asserted CONVERTED below, so
		// the test relies on jobs converting in upload order.
		client.waitForCompletion(note, 5000, 50);

		FCproJob job = client.getJob(report);
		assertEquals("admin", job.getOwner());
		assertEquals("report", job.getLabel());
		assertEquals(3, job.getPageCount());
		assertEquals(FCproStatus.CONVERTED, job.getStatus());
		// The created time must lie within a minute of the client's clock, and the converted time
		// must not come before it.
		assertTrue(Math.abs(job.getCreated().getTime() - System.currentTimeMillis()) < 60000);
		assertFalse(job.getConverted().before(job.getCreated()));

		// getOwnJobs gives only the caller's jobs. getAllJobs gives every owner's jobs, and with
		// CONVERTED it drops failed. Without a filter, failed is expected ahead of report and
		// note, even though it was uploaded last.
		assertEquals(Arrays.asList(note), guids(clerk.getOwnJobs(FCproStatus.ALL)));
		assertEquals(Arrays.asList(report, note), guids(clerk.getAllJobs(FCproStatus.CONVERTED)));
		assertEquals(Arrays.asList(failed, report, note), guids(client.getAllJobs()));

		JSONObject json = job.toJSON();
		assertEquals(report, json.getString("guid"));
		assertEquals("admin", json.getString("owner"));
		assertEquals("report", json.getString("label"));
		assertEquals(3, json.getInt("pageCount"));
		assertEquals("CONVERTED", json.getString("status"));
		// The converted date is expected in the yyyy/MM/dd HH:mm:ss layout.
		assertTrue(json.getString("converted").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		client.stopServer();
		// A job uploaded while conversion is stopped has no converted date, and its JSON must
		// leave out the key instead of holding an empty value.
		assertFalse(client.getJob(upload(client, "queued", "Office", "queued")).toJSON().has("converted"));
	}

	/**
	 * Keeps the list order, so the assertions that use it check order as well as membership.
	 */
	private static List<String> guids(List<FCproJob> jobs) {
		List<String> guids = new ArrayList<String>();
		for (FCproJob job : jobs) {
			guids.add(job.getGuid());
		}
		return guids;
	}

	@Test
	public void browseJobsPageByPage() {
		upload(client, "a", "Office", "invoice-1");
		upload(client, "b", "Office", "invoice-3");
		upload(client("clerk", "clerk", API_HASH), "c", "Office", "invoice-2");
		upload(client, "d", "Office", "letter");
		upload(client, "e", "NoSuchProfile", "invoice-4");
		// Of the six jobs, only a (invoice-1), b (invoice-3) and f (admin's invoice-2) pass every
		// filter. c belongs to clerk, letter fails the label pattern, and invoice-4 ends in
		// CONVERSION_ERROR. Waiting for f, uploaded last, is expected to cover the earlier ones.
		client.waitForCompletion(upload(client, "f", "Office", "invoice-2"), 5000, 50);

		// Only the name is set and permissions stay 0; the filter is expected to match the owner
		// by name.
		FCproUser admin = new FCproUser();
		admin.setUserName("admin");
		// A page size of 2 over 3 matching jobs gives 2 pages (2 + 1). The created range is open
		// after the comma, and null is expected to leave the converted date unfiltered.
		FCproEnumJobsResult result = client.enumJobs(2, "invoice-*", admin, FCproStatus.CONVERTED,
				"2000-01-01T00:00:00,", null, "label DESC");
		assertEquals(3, result.getTotalJobs());
		assertEquals(2, result.getPagesCount());
		assertEquals(2, result.getPageSize());
		List<String> labels = new ArrayList<String>();
		for (int page = 0; page < result.getPagesCount(); page++) {
			// Page indices run from 0 to getPagesCount() - 1, and the pages are read in order.
			for (FCproJob job : client.enumJobsGetPage(result.getJobEnumID(), page)) {
				assertEquals("admin", job.getOwner());
				labels.add(job.getLabel());
			}
		}
		// label DESC orders the matches by label, highest first, across both pages.
		assertEquals(Arrays.asList("invoice-3", "invoice-2", "invoice-1"), labels);
	}

	@Test
	public void cleanUpJobs() {
		// Conversion is stopped first so the job stays UPLOADED and can still be canceled.
		client.stopServer();
		String queued = upload(client, "queued", "Office", "queued");
		client.cancelJob(queued);
		assertEquals(FCproStatus.CANCELED, client.getStatus(queued));
		client.removeJob(queued);
		// Once removed, the job is reported as INVALID instead of failing the call.
		assertEquals(FCproStatus.INVALID, client.getStatus(queued));

		upload(client, "today", "Office", "today");
		// A job created just now is not older than one day, so it survives; with 0 days, every job
		// created up to now is deleted, this one included.
		client.deleteJobsOlderThanDays(1);
		assertEquals(1, client.getAllJobs().size());
		client.deleteJobsOlderThanDays(0);
		assertEquals(0, client.getAllJobs().size());

		upload(client, "one", "Office", "one");
		upload(client, "two", "Office", "two");
		client.deleteAllJobs();
		assertEquals(0, client.getAllJobs().size());
	}

	@Test
	public void queueFigures() {
		// Read before any conversion, so the drop after converting can be measured against it.
		int availablePages = client.getAvailablePages();
		client.stopServer();
		upload(client, "one page", "Office", "one");
		String last = upload(client, "page one\fpage two", "Office", "two");
		assertEquals(2, client.getNrOfDocumentsInQueue());
		// With conversion stopped, both uploads stay queued: 1 + 2 = 3 pages.
		assertEquals(3, client.getNrOfPagesInQueue());

		client.startServer();
		client.waitForCompletion(last, 5000, 50);
		assertEquals(0, client.getNrOfDocumentsInQueue());
		assertEquals(0, client.getNrOfPagesInQueue());
		// Converting those 3 pages uses up 3 of the available pages.
		assertEquals(availablePages - 3, client.getAvailablePages());
		// For conversions this quick, the average seconds per page is expected to round to 0.
		assertEquals(0, client.getAvgSecPerPage());
	}
}
