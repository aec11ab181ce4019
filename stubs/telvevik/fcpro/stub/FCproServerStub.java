/*
 * Stand-in for the FCpro document-conversion server, for the tests and tries of FCproClient:
 * it serves the REST calls that FCproClient makes, in the wire form that FCproClient reads,
 * on localhost. Its users, API hash, page budget and conversion settings come from a JSON
 * config file (stubs/fcpro-server.json). The conversion engine is not rebuilt: each result
 * of a job holds the uploaded bytes unchanged.
 */
package telvevik.fcpro.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class FCproServerStub implements HttpHandler {

	public static final String VERSION = "FCpro server stand-in 1.0";

	// status codes, as FCproStatus.toIntValue gives them
	private static final int UPLOADED = 2, CONVERTING = 3, CONVERTED = 4, DOWNLOADED = 5,
			CONVERSION_ERROR = 6, CANCELED = 8, ALL = 100;

	private static class Job {
		final String guid = java.util.UUID.randomUUID().toString();
		final Date created = new Date();
		int id, pages = 1, status = UPLOADED;
		String userName, label, errors = "";
		Date finished;
		byte[] document;
		JSONObject setting;
		// the exts of the results: "pdf", then the additional outputs
		final List<String> exts = new ArrayList<String>();
	}

	private final JSONObject config;
	private final HttpServer server;
	private final Thread worker = new Thread(this::convertQueued, "FCpro conversion");
	private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
	private final Map<Integer, List<List<Job>>> enumerations = new HashMap<Integer, List<List<Job>>>();
	private int lastJobId, lastEnumId, convertedPages;
	private long convertingMillis;
	private boolean started = true;
	private final SimpleDateFormat isoDate = utc("yyyy-MM-dd'T'HH:mm:ss '+00:00'");
	private final SimpleDateFormat rangeDate = utc("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Starts the stand-in on localhost.
	 * 
	 * @param port the port, 0 for a free one
	 * @param configFile the JSON config file
	 */
	public FCproServerStub(int port, String configFile) throws IOException {
		config = new JSONObject(new String(Files.readAllBytes(Paths.get(configFile)), "UTF-8"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this).setAuthenticator(new BasicAuthenticator("FCpro") {
			@Override
			public boolean checkCredentials(String userName, String password) {
				for (Object user : config.getJSONArray("Users")) {
					JSONObject u = (JSONObject) user;
					if (u.getString("UserName").equals(userName) && u.getString("Password").equals(password)) {
						return true;
					}
				}
				return false;
			}
		});
		server.start();
		worker.setDaemon(true);
		worker.start();
	}

	public static void main(String[] args) throws IOException {
		FCproServerStub stub = new FCproServerStub(Integer.parseInt(args[0]), args[1]);
		System.out.println("FCpro server stand-in on http://localhost:" + stub.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		worker.interrupt();
	}

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
			}
		}
		int code = 200;
		byte[] body;
		try {
			Object result = answer(path, query, exchange.getPrincipal().getUsername(), exchange.getRequestBody());
			body = result instanceof byte[] ? (byte[]) result : new JSONObject()
					.put(path.substring(path.lastIndexOf('/') + 1) + "Result", result).toString().getBytes("UTF-8");
		} catch (Exception e) {
			code = e instanceof NoSuchElementException || e instanceof IndexOutOfBoundsException ? 404 : 500;
			body = e.toString().getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * @return the answer's value, null for none, or the raw bytes of a result
	 */
	private synchronized Object answer(String path, Map<String, String> query, String userName, InputStream body)
			throws IOException, ParseException {
		switch (path) {
		case "/GetServerHash":
			return config.getInt("ApiHash");
		case "/GetServerVersion":
			return VERSION;
		case "/Admin/IsStarted":
			return started;
		case "/Admin/Start":
		case "/Admin/Stop":
			started = path.equals("/Admin/Start");
			notifyAll();
			return null;
		case "/Admin/GetUsers":
			JSONArray users = new JSONArray();
			for (Object user : config.getJSONArray("Users")) {
				users.put(new JSONObject((JSONObject) user, "UserName", "Rights"));
			}
			return users;
		case "/GetSettingsCollection":
			return config.getJSONArray("Settings");
		case "/UploadJobEx3":
			return toJSON(upload(query, userName, body));
		case "/GetStatus":
			Job job = jobs.get(query.get("jobID"));
			return job == null ? 0 : job.status;
		case "/GetResultCount":
			return results(job(query)).size();
		case "/GetResultExt":
			return result(query);
		case "/GetResultMimeType":
			return mimeType(job(query).setting, result(query));
		case "/GetResultEx":
			result(query);
			job = job(query);
			job.status = DOWNLOADED;
			return job.document;
		case "/GetJob":
			return toJSON(job(query));
		case "/GetOwnJobs":
			return toJSON(select(userName, Integer.parseInt(query.get("status"))));
		case "/GetAllJobs":
			return toJSON(select("*", Integer.parseInt(query.get("status"))));
		case "/EnumJobs":
			return enumJobs(query);
		case "/EnumJobsGetPage":
			List<List<Job>> pages = enumerations.get(Integer.valueOf(query.get("enumID")));
			if (pages == null) {
				throw new NoSuchElementException("no enumeration " + query.get("enumID"));
			}
			return toJSON(pages.get(Integer.parseInt(query.get("pageIndex"))));
		case "/CancelJob":
			job = job(query);
			if (job.status == UPLOADED || job.status == CONVERTING) {
				job.status = CANCELED;
				job.finished = new Date();
			}
			return null;
		case "/RemoveJob":
			jobs.remove(query.get("jobID"));
			return null;
		case "/DeleteAllJobs":
			jobs.clear();
			return null;
		case "/DeleteJobs":
			long createdBy = System.currentTimeMillis() - Long.parseLong(query.get("days")) * 24 * 3600 * 1000;
			jobs.values().removeIf(j -> j.created.getTime() <= createdBy);
			return null;
		case "/GetNrOfDocumentsInQueue":
			return queued().count();
		case "/GetNrOfPagesInQueue":
			return queued().mapToInt(j -> j.pages).sum();
		case "/GetAvgSecPerPage":
			return convertedPages == 0 ? 0 : Math.round(convertingMillis / 1000.0 / convertedPages);
		case "/GetAvailablePages":
			return config.getInt("PageBudget") - convertedPages;
		default:
			throw new NoSuchElementException("no call " + path);
		}
	}

	private Job upload(Map<String, String> query, String userName, InputStream body) throws IOException {
		Job job = new Job();
		job.id = ++lastJobId;
		job.userName = userName;
		job.label = query.containsKey("label") ? query.get("label") : "";
		job.document = IOUtils.toByteArray(body);
		// the stand-in's page rule: a form feed starts a new page
		for (byte b : job.document) {
			if (b == '\f') {
				job.pages++;
			}
		}
		job.exts.add("pdf");
		for (String ext : query.get("outExts").split(",")) {
			if (!ext.isEmpty()) {
				job.exts.add(ext);
			}
		}
		for (Object setting : config.getJSONArray("Settings")) {
			if (((JSONObject) setting).getString("SettingsName").equals(query.get("settingsName"))) {
				job.setting = (JSONObject) setting;
			}
		}
		String ext = query.get("ext");
		if (job.setting == null) {
			job.errors = "unknown settings: " + query.get("settingsName");
		} else if (!ext.equals("pdf") && !job.setting.getJSONArray("InputFormats").toList().contains(ext)) {
			job.errors = "input format not supported by " + query.get("settingsName") + ": " + ext;
		}
		if (!job.errors.isEmpty()) {
			job.status = CONVERSION_ERROR;
			job.finished = new Date();
		}
		jobs.put(job.guid, job);
		notifyAll();
		return job;
	}

	/**
	 * The worker: converts the uploaded jobs in order while the server is started.
	 */
	private synchronized void convertQueued() {
		try {
			while (true) {
				Job next = null;
				for (Job job : jobs.values()) {
					if (job.status == UPLOADED) {
						next = job;
						break;
					}
				}
				if (!started || next == null) {
					wait();
					continue;
				}
				long start = System.currentTimeMillis();
				// the conversion engine is not rebuilt: each result holds the uploaded bytes
				next.status = CONVERTED;
				next.finished = new Date();
				convertedPages += next.pages;
				convertingMillis += next.finished.getTime() - start;
			}
		} catch (InterruptedException e) {
			// the stand-in stopped
		}
	}

	private Job job(Map<String, String> query) {
		Job job = jobs.get(query.get("jobID"));
		if (job == null) {
			throw new NoSuchElementException("no job " + query.get("jobID"));
		}
		return job;
	}

	private Stream<Job> queued() {
		return jobs.values().stream().filter(j -> j.status == UPLOADED || j.status == CONVERTING);
	}

	private List<String> results(Job job) {
		return job.status == CONVERTED || job.status == DOWNLOADED ? job.exts : new ArrayList<String>();
	}

	/**
	 * @return the ext of the result that jobID and index name
	 */
	private String result(Map<String, String> query) {
		return results(job(query)).get(Integer.parseInt(query.get("index")));
	}

	private String mimeType(JSONObject setting, String ext) {
		int i = setting.getJSONArray("OutputFormats").toList().indexOf(ext);
		if (i >= 0) {
			return setting.getJSONArray("OutputFormatsMT").getString(i);
		}
		return ext.equals("pdf") ? "application/pdf" : "application/octet-stream";
	}

	private List<Job> select(String userName, int status) {
		List<Job> selected = new ArrayList<Job>();
		for (Job job : jobs.values()) {
			if ((userName.equals("*") || userName.equals(job.userName)) && (status == ALL || status == job.status)) {
				selected.add(job);
			}
		}
		return selected;
	}

	private JSONObject enumJobs(Map<String, String> query) throws ParseException {
		Pattern label = Pattern.compile(Pattern.quote(query.get("label")).replace("*", "\\E.*\\Q"));
		List<Job> found = new ArrayList<Job>();
		for (Job job : select(query.get("userName"), Integer.parseInt(query.get("status")))) {
			if (label.matcher(job.label).matches() && inRange(job.created, query.get("createdFromTo"))
					&& inRange(job.finished, query.get("convertedFromTo"))) {
				found.add(job);
			}
		}
		String[] sort = query.get("sortColumns").split(" ");
		Comparator<Job> order;
		switch (sort[0]) {
		case "JobLabel":
			order = Comparator.comparing(j -> j.label);
			break;
		case "UserName":
			order = Comparator.comparing(j -> j.userName);
			break;
		case "StatusCode":
			order = Comparator.comparingInt(j -> j.status);
			break;
		case "DateConverted":
			order = Comparator.comparing(j -> j.finished, Comparator.nullsFirst(Comparator.<Date>naturalOrder()));
			break;
		default:
			order = Comparator.comparing(j -> j.created);
		}
		found.sort(sort[1].equals("DESC") ? order.reversed() : order);

		int pageSize = Integer.parseInt(query.get("pageSize"));
		List<List<Job>> pages = new ArrayList<List<Job>>();
		for (int i = 0; i < found.size(); i += pageSize) {
			pages.add(found.subList(i, Math.min(i + pageSize, found.size())));
		}
		enumerations.put(++lastEnumId, pages);
		return new JSONObject().put("JobEnumID", lastEnumId).put("PagesCount", pages.size())
				.put("PageSize", pageSize).put("TotalJobs", found.size());
	}

	/**
	 * @param range FROM,TO in UTC, either side may be empty; an empty range takes every date
	 */
	private boolean inRange(Date date, String range) throws ParseException {
		if (range.isEmpty()) {
			return true;
		}
		String[] fromTo = range.split(",", -1);
		return date != null && (fromTo[0].isEmpty() || !date.before(rangeDate.parse(fromTo[0])))
				&& (fromTo[1].isEmpty() || !date.after(rangeDate.parse(fromTo[1])));
	}

	private JSONObject toJSON(Job job) {
		return new JSONObject().put("JobGuid", job.guid).put("JobID", job.id).put("PageCount", job.pages)
				.put("Status", job.status).put("UserName", job.userName).put("JobLabel", job.label)
				.put("Errors", job.errors).put("CreationDateISO", isoDate.format(job.created))
				.put("FinishedDateISO", job.finished == null ? "" : isoDate.format(job.finished));
	}

	private JSONArray toJSON(List<Job> list) {
		JSONArray array = new JSONArray();
		for (Job job : list) {
			array.put(toJSON(job));
		}
		return array;
	}
}
