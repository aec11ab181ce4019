/*
 * Wraps a remote document-conversion server's JSON-over-HTTP API: admin control, queue figures,
 * job listing and paging, settings, file upload and result download. Each call appends a method
 * path and URL-encoded query to endpoint, sends a GET or PUT, and maps the JSON field named after
 * the method plus "Result" into FCproJob, FCproUser, FCproSetting or FCproEnumJobsResult objects.
 * Most GETs go through doSimpleJsonGet, which first runs the one-time API-key check via
 * validateHash, then builds a fresh HttpClient and adds the Basic auth and Connection: close
 * headers in prepareRequest. Configure endpoint, user, password and apiHash through the setters
 * before the first call. Checked exceptions come back wrapped in GenericFCproClientException.
 */
package telvevik.fcpro.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold connection settings plus two pieces of mutable state, the shared date parser and
 * the API-key flag, neither of which is synchronized.
 */
public class FCproClient {

	private final Log logger = LogFactory.getLog(FCproClient.class);

	/**
	 * Request URLs are built as endpoint + methodUri, and every methodUri starts with "/", so a
	 * trailing slash here would produce "//" in the path; the scheme also decides whether HTTPS is
	 * set up in createHttpClient.
	 */
	private String endpoint;
	/**
	 * When non-blank, both a credentials provider and a preemptive Authorization header are added
	 * to each request.
	 */
	private String user;
	private String password;
	/**
	 * Charset used to turn "user:password" into bytes before Base64 encoding in prepareRequest.
	 */
	private String credentialsCharset = "UTF-8";
	/**
	 * Charset handed to URLEncoder for every query value, such as guids, labels, extensions and
	 * the sort string.
	 */
	private String urlEncodingCharset = "UTF-8";
	/**
	 * Milliseconds, applied to both the connect timeout and the socket read timeout; 0 means wait
	 * indefinitely.
	 */
	private int connectionTimeout = 0; // no timeout
	/**
	 * Expected value that isApiKeyValid compares with the server's GetServerHash result.
	 */
	private int apiHash;
	/**
	 * Set once the key check succeeds and never cleared, so later changes to apiHash or endpoint
	 * are not checked again on this instance.
	 */
	private boolean apiKeyValidatedSuccessfully = false;

	/**
	 * The 'z' pattern parses zones written as "GMT+hh:mm", which is the form parseISODate rewrites
	 * server timestamps into.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssz");

	/**
	 * Each element of GetUsersResult becomes one FCproUser; a missing "Rights" field yields 0
	 * through optInt, while a missing "UserName" throws.
	 */
	public List<FCproUser> getUsers() {

		List<FCproUser> users = new ArrayList<FCproUser>();

		try {
			String methodUri = "/Admin/GetUsers";

			JSONObject json = doSimpleJsonGet(methodUri);
			JSONArray arr = json.getJSONArray("GetUsersResult");

			for (int i = 0; i < arr.length(); i++) {
				JSONObject j = arr.getJSONObject(i);
				String userName = j.getString("UserName");
				int permission = j.optInt("Rights");
				FCproUser localUser = new FCproUser();
				localUser.setUserName(userName);
				localUser.setPermissions(permission);
				users.add(localUser);
			}

			return users;

		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		}
	}

	/**
	 * This path is exempt from the API-key check in needAPIKeyCheck, so it works before any key
	 * has been validated.
	 */
	public boolean isStarted() {

		try {
			String methodUri = "/Admin/IsStarted";

			JSONObject json = doSimpleJsonGet(methodUri);
			return json.getBoolean("IsStartedResult");

		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		}
	}

	/**
	 * Also exempt from the key check; the response is parsed as JSON but discarded, so a non-JSON
	 * body still throws.
	 */
	public void startServer() {

		String methodUri = "/Admin/Start";

		doSimpleJsonGet(methodUri);
	}

	/**
	 * Unlike Start, this path triggers validateHash before the request is sent.
	 */
	public void stopServer() {

		String methodUri = "/Admin/Stop";

		doSimpleJsonGet(methodUri);
	}

	/**
	 * The queue and capacity getters below share one shape: GET the path, then read an int field
	 * whose name is the method name plus "Result"; a missing field throws.
	 */
	public int getAvgSecPerPage() {

		try {
			String methodUri = "/GetAvgSecPerPage";

			JSONObject json = doSimpleJsonGet(methodUri);
			return json.getInt("GetAvgSecPerPageResult");

		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		}

	}

	public int getNrOfDocumentsInQueue() {

		try {
			String methodUri = "/GetNrOfDocumentsInQueue";

			JSONObject json = doSimpleJsonGet(methodUri);
			return json.getInt("GetNrOfDocumentsInQueueResult");

		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		}

	}

	public int getNrOfPagesInQueue() {

		try {
			String methodUri = "/GetNrOfPagesInQueue";

			JSONObject json = doSimpleJsonGet(methodUri);
			return json.getInt("GetNrOfPagesInQueueResult");

		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		}
	}

	public int getAvailablePages() {

		try {
			String methodUri = "/GetAvailablePages";

			JSONObject json = doSimpleJsonGet(methodUri);
			return json.getInt("GetAvailablePagesResult");

		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		}
	}

	/**
	 * The guid is URL-encoded into jobID and the response body is ignored beyond being valid JSON.
	 */
	public void removeJob(String guid) {

		try {
			String methodUri = "/RemoveJob?jobID="
					+ URLEncoder.encode(guid, urlEncodingCharset);

			doSimpleJsonGet(methodUri);

		} catch (UnsupportedEncodingException e) {
			throw new GenericFCproClientException(e);
		}
	}

	/**
	 * Same request shape as removeJob, only the server method differs.
	 */
	public void cancelJob(String guid) {

		try {
			String methodUri = "/CancelJob?jobID="
					+ URLEncoder.encode(guid, urlEncodingCharset);

			doSimpleJsonGet(methodUri);

		} catch (UnsupportedEncodingException e) {
			throw new GenericFCproClientException(e);
		}
	}

	public void deleteAllJobs() {
		String methodUri = "/DeleteAllJobs";

		if (logger.isDebugEnabled()) {
			logger.debug(methodUri);
		}
		doSimpleJsonGet(methodUri);
	}

	/**
	 * days is appended as a raw integer, including negative values, with no client-side range
	 * check.
	 */
	public void deleteJobsOlderThanDays(int days) {
		String methodUri = "/DeleteJobs?days=" + days;

		if (logger.isDebugEnabled()) {
			logger.debug(methodUri);
		}
		doSimpleJsonGet(methodUri);
	}

	/**
	 * index is passed through unchecked; getResultCount gives the number of results a job has.
	 */
	public String getResultExt(String guid, int index) {

		try {
			String methodUri = "/GetResultExt?jobID="
					+ URLEncoder.encode(guid, urlEncodingCharset) + "&index="
					+ index;

			JSONObject json = doSimpleJsonGet(methodUri);
			return json.getString("GetResultExtResult");

		} catch (UnsupportedEncodingException | JSONException e) {
			throw new GenericFCproClientException(e);
		}
	}

	public String getResultMimetype(String guid, int index) {

		try {
			String methodUri = "/GetResultMimeType?jobID="
					+ URLEncoder.encode(guid, urlEncodingCharset) + "&index="
					+ index;

			JSONObject json = doSimpleJsonGet(methodUri);
			return json.getString("GetResultMimeTypeResult");

		} catch (UnsupportedEncodingException | JSONException e) {
			throw new GenericFCproClientException(e);
		}
	}

	public int getResultCount(String guid) {

		try {
			String methodUri = "/GetResultCount?jobID="
					+ URLEncoder.encode(guid, urlEncodingCharset);

			JSONObject json = doSimpleJsonGet(methodUri);
			return json.getInt("GetResultCountResult");

		} catch (JSONException | UnsupportedEncodingException e) {
			throw new GenericFCproClientException(e);
		}
	}

	/**
	 * Exempt from the key check; validateHash calls this method, so without the exemption the key
	 * check would recurse into itself.
	 */
	public int getServerHash() {
		try {
			String methodUri = "/GetServerHash";

			JSONObject json = doSimpleJsonGet(methodUri);
			if (logger.isDebugEnabled()) {
				logger.debug("getServerHash, JSON=" + json.toString(2));
			}
			return json.getInt("GetServerHashResult");
		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		}
	}

	public String getServerVersion() {
		try {
			String methodUri = "/GetServerVersion";

			JSONObject json = doSimpleJsonGet(methodUri);
			if (logger.isDebugEnabled()) {
				logger.debug("getServerVersion, JSON=" + json.toString(2));
			}
			return json.getString("GetServerVersionResult");
		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		}
	}

	/**
	 * Polls getStatus until the job leaves UPLOADED or CONVERTING and returns that status.
	 * Example: timeout=10000 and sleeptime=2000 poll at about 0, 2, 4, 6, 8 and 10 seconds, and
	 * throw TransformationTimedOutException once elapsed time reaches 10000 while the job is still
	 * running. With timeout=0, the first running status throws immediately.
	 */
	public FCproStatus waitForCompletion(String guid, long timeout,
			long sleeptime) {

		final long start = System.currentTimeMillis();
		long diff = 0;

		while (true) {

			// diff stays 0 until a still-running status has been seen, so the first poll happens
			// without sleeping; if that poll lands in the same millisecond as start, the next poll
			// also skips the sleep.
			if (diff > 0) {

				try {
					Thread.sleep(sleeptime);
				} catch (InterruptedException e) {
					throw new GenericFCproClientException(e);
				}
			}

			final FCproStatus status = getStatus(guid);

			switch (status) {

			case UPLOADED:
			case CONVERTING:

				// Elapsed time is measured only after a running status, so a job that finishes
				// exactly at the limit is still returned.
				final long now = System.currentTimeMillis();
				diff = now - start;
				if (diff >= timeout) {
					throw new TransformationTimedOutException(
							"Transformation did not complete: guid=" + guid
									+ ", timeout=" + timeout + "msecs");
				}
				break;

			default:

				if (logger.isDebugEnabled()) {
					logger.debug("transformation job finished: time="
							+ (System.currentTimeMillis() - start) / 1000
							+ "sec, guid=" + guid + ", result=" + status);
				}

				return status;
			}
		}
	}

	/**
	 * The server's integer code is mapped through FCproStatus.getStatusFromValue; the same mapping
	 * is used for job records in jsonToJob.
	 */
	public FCproStatus getStatus(String guid) {

		try {
			String methodUri = "/GetStatus?jobID="
					+ URLEncoder.encode(guid, urlEncodingCharset);

			JSONObject json = doSimpleJsonGet(methodUri);
			return FCproStatus.getStatusFromValue(json
					.getInt("GetStatusResult"));

		} catch (JSONException | UnsupportedEncodingException e) {
			throw new GenericFCproClientException(e);
		}
	}

	public FCproJob getJob(String guid) {

		try {
			String methodUri = "/GetJob?jobID="
					+ URLEncoder.encode(guid, urlEncodingCharset);

			JSONObject json = doSimpleJsonGet(methodUri);
			return jsonToJob(json.getJSONObject("GetJobResult"));

		} catch (UnsupportedEncodingException | JSONException e) {
			throw new GenericFCproClientException(e);
		}
	}

	/**
	 * The status filter is sent as its integer code from FCproStatus.toIntValue; URL-encoding a
	 * decimal string leaves it unchanged.
	 */
	public List<FCproJob> getOwnJobs(FCproStatus state) {

		try {
			List<FCproJob> list = new ArrayList<FCproJob>();

			int int_state = FCproStatus.toIntValue(state);
			String str_state = Integer.toString(int_state);
			String methodUri = "/GetOwnJobs?status="
					+ URLEncoder.encode(str_state, urlEncodingCharset);

			JSONObject json = doSimpleJsonGet(methodUri);
			JSONArray arr = json.getJSONArray("GetOwnJobsResult");

			for (int i = 0; i < arr.length(); i++) {
				FCproJob job = jsonToJob(arr.getJSONObject(i));
				list.add(job);
			}
			return list;

		} catch (UnsupportedEncodingException | JSONException e) {
			throw new GenericFCproClientException(e);
		}
	}

	/**
	 * ALL is handled by the no-argument overload, which calls back here once per concrete status,
	 * so the recursion ends after one level.
	 */
	public List<FCproJob> getAllJobs(FCproStatus state) {

		if (FCproStatus.ALL.equals(state)) {
			return getAllJobs();
		}

		try {
			int int_state = FCproStatus.toIntValue(state);
			String str_state = Integer.toString(int_state);

			List<FCproJob> list = new ArrayList<FCproJob>();

			String methodUri = "/GetAllJobs?status="
					+ URLEncoder.encode(str_state, urlEncodingCharset);

			JSONObject json = doSimpleJsonGet(methodUri);
			JSONArray arr = json.getJSONArray("GetAllJobsResult");

			for (int i = 0; i < arr.length(); i++) {
				FCproJob job = jsonToJob(arr.getJSONObject(i));
				list.add(job);
			}

			return list;

		} catch (UnsupportedEncodingException | JSONException e) {
			throw new GenericFCproClientException(e);
		}

	}

	/**
	 * Issues nine separate requests and concatenates the results grouped by status in this order;
	 * a job that changes status between requests can appear twice or be missed.
	 */
	public List<FCproJob> getAllJobs() {
		List<FCproJob> list = new ArrayList<FCproJob>();
		list.addAll(getAllJobs(FCproStatus.CONVERSION_ERROR));
		list.addAll(getAllJobs(FCproStatus.CONVERTED));
		list.addAll(getAllJobs(FCproStatus.CONVERTING));
		list.addAll(getAllJobs(FCproStatus.CREATED));
		list.addAll(getAllJobs(FCproStatus.DOWNLOADED));
		list.addAll(getAllJobs(FCproStatus.EXPIRED));
		list.addAll(getAllJobs(FCproStatus.INVALID));
		list.addAll(getAllJobs(FCproStatus.UPLOADED));
		list.addAll(getAllJobs(FCproStatus.CANCELED));
		return list;
	}

	/**
	 * Get list of jobs filtered by params, sorted by sortColumns, works with
	 * page size
	 * 
	 * @param pageSize
	 * 
	 * @param label
	 *            title of jobs, if null - return all jobs, wildcards "*" are
	 *            allowed
	 * @param user
	 *            the User belong to Job, if null - all users
	 * @param status
	 *            - see FCproStatus enum
	 * @param createdFromTo
	 *            creation date range
	 * @param convertedFromTo
	 *            conversion date range
	 * @param sortColumns
	 */
	public FCproEnumJobsResult enumJobs(int pageSize, String label,
			FCproUser user, FCproStatus status, String createdFromTo,
			String convertedFromTo, String sortColumns) {
		FCproEnumJobsResult result = new FCproEnumJobsResult();
		try {

			StringBuilder sb = new StringBuilder("/EnumJobs?");
			sb.append("pageSize=").append(pageSize);

			sb.append("&label=");
			// A null label becomes the wildcard "*", which URLEncoder leaves as is.
			if (label != null) {
				sb.append(URLEncoder.encode(label, urlEncodingCharset));
			} else {
				// all jobs
				sb.append(URLEncoder.encode("*", urlEncodingCharset));
			}

			sb.append("&userName=");
			// A missing user or a user without a name also becomes "*", meaning jobs of all users.
			if (user != null && user.getUserName() != null) {
				sb.append(URLEncoder.encode(user.getUserName(),
						urlEncodingCharset));
			} else {
				// all jobs
				sb.append(URLEncoder.encode("*", urlEncodingCharset));
			}

			sb.append("&status=").append(FCproStatus.toIntValue(status));

			// A null range still sends the parameter, just with an empty value; the same applies
			// to convertedFromTo.
			sb.append("&createdFromTo=");
			if (createdFromTo != null) {
				sb.append(URLEncoder
						.encode(createdFromTo, urlEncodingCharset));
			}

			sb.append("&convertedFromTo=");
			if (convertedFromTo != null) {
				sb.append(URLEncoder.encode(convertedFromTo,
						urlEncodingCharset));
			}

			// Translates client sort keys to server column names. Example: "user DESC" becomes
			// "UserName DESC", sent as "UserName+DESC". Null or any unlisted key, including
			// different spacing or case, falls back to "DateCreated ASC".
			if (null != sortColumns) {
				switch (sortColumns) {
				case "label ASC":
					sortColumns = "JobLabel ASC";
					break;
				case "label DESC":
					sortColumns = "JobLabel DESC";
					break;
				case "user ASC":
					sortColumns = "UserName ASC";
					break;
				case "user DESC":
					sortColumns = "UserName DESC";
					break;
				case "status ASC":
					sortColumns = "StatusCode ASC";
					break;
				case "status DESC":
					sortColumns = "StatusCode DESC";
					break;
				case "created ASC":
					sortColumns = "DateCreated ASC";
					break;
				case "created DESC":
					sortColumns = "DateCreated DESC";
					break;
				case "converted ASC":
					sortColumns = "DateConverted ASC";
					break;
				case "converted DESC":
					sortColumns = "DateConverted DESC";
					break;
				default:
					// "created ASC"
					sortColumns = "DateCreated ASC";
					break;
				}
			} else {
				// "created ASC"
				sortColumns = "DateCreated ASC";
			}
			sb.append("&sortColumns=").append(
					URLEncoder.encode(sortColumns, urlEncodingCharset));

			String methodUri = sb.toString();
			if (logger.isDebugEnabled()) {
				logger.debug("methodUri: " + methodUri);
			}

			// Only the enumeration handle and its counts are returned here; the jobs themselves
			// are fetched page by page with enumJobsGetPage using the returned JobEnumID.
			JSONObject json = doSimpleJsonGet(methodUri);
			result = jsonToEnumJobResult(json
					.getJSONObject("EnumJobsResult"));

			return result;

		} catch (JSONException | UnsupportedEncodingException e) {
			throw new GenericFCproClientException(e);
		}

	}

	/**
	 * Get page from enumeration server
	 * 
	 * @see FCproEnumJobsResult
	 * @param enumID
	 * @param pageIndex
	 * @return list of jobs
	 */
	public List<FCproJob> enumJobsGetPage(int enumID, int pageIndex) {

		// enumID must be the JobEnumID from an earlier enumJobs result; pageIndex is sent
		// unchecked against that result's page count.
		List<FCproJob> list = new ArrayList<FCproJob>();
		try {
			StringBuilder sb = new StringBuilder("/EnumJobsGetPage?");
			sb.append("enumID=").append(enumID);
			sb.append("&pageIndex=").append(pageIndex);
			String methodUri = sb.toString();

			JSONObject json = doSimpleJsonGet(methodUri);
			JSONArray arr = json.getJSONArray("EnumJobsGetPageResult");

			for (int i = 0; i < arr.length(); i++) {
				FCproJob job = jsonToJob(arr.getJSONObject(i));
				list.add(job);
			}

			return list;

		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		}

	}

	/**
	 * Settings are collected in a HashSet, so the order of the returned array follows hash
	 * iteration rather than the server's order.
	 */
	public FCproSetting[] getSettings() {

		Set<FCproSetting> settings = new HashSet<FCproSetting>();

		try {
			String methodUri = "/GetSettingsCollection";

			JSONObject json = doSimpleJsonGet(methodUri);
			JSONArray list = json.getJSONArray("GetSettingsCollectionResult");

			for (int i = 0; i < list.length(); i++) {
				String settingsName = list.getJSONObject(i).getString(
						"SettingsName");
				FCproSetting setting = new FCproSetting(settingsName);

				setting.setDescription(list.getJSONObject(i).getString(
						"Description"));

				setting.setEngineName(list.getJSONObject(i).getString(
						"EngineName"));

				// get additional (=aux) output formats
				JSONArray addOns = list.getJSONObject(i).getJSONArray(
						"AdditionalOutput");
				// Blank entries in AdditionalOutput are skipped.
				for (int k = 0; k < addOns.length(); k++) {

					String format = addOns.getString(k);

					if (StringUtils.isNotBlank(format)) {
						setting.getAdditonalOutput().add(format);
					}
				}

				// get input formats
				JSONArray inputFormats = list.getJSONObject(i).getJSONArray(
						"InputFormats");
				// "pdf" is forced to the front when missing. Example: ["docx", "xlsx"] becomes
				// ["pdf", "docx", "xlsx"]; a list that already contains "pdf" keeps its order.
				List<String> iF = jsonArr2List(inputFormats);
				if (!iF.contains("pdf")) {
					iF.add(0, "pdf");
				}
				setting.setInputFormats(iF);

				// get MT input formats
				JSONArray inputFormatsMT = list.getJSONObject(i).getJSONArray(
						"InputFormatsMT");
				// The MIME-type list gets the same treatment with "application/pdf".
				List<String> iFMT = jsonArr2List(inputFormatsMT);
				if (!iFMT.contains("application/pdf")) {
					iFMT.add(0, "application/pdf");
				}
				setting.setInputFormatsMT(iFMT);

				// get output formats
				JSONArray outputFormats = list.getJSONObject(i).getJSONArray(
						"OutputFormats");
				List<String> oF = jsonArr2List(outputFormats);
				setting.setOutputFormats(oF);
				if (!oF.contains("pdf")) {
					oF.add(0, "pdf");
				}

				// get MT output formats
				JSONArray outputFormatsMT = list.getJSONObject(i).getJSONArray(
						"OutputFormatsMT");
				List<String> oFMT = jsonArr2List(outputFormatsMT);
				setting.setOutputFormatsMT(oFMT);
				if (!oFMT.contains("application/pdf")) {
					oFMT.add(0, "application/pdf");
				}

				settings.add(setting);
			}

		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		}

		return settings.toArray(new FCproSetting[0]);
	}

	/**
	 * Returns a new mutable ArrayList without blank entries, which lets getSettings insert the pdf
	 * defaults at index 0.
	 */
	private List<String> jsonArr2List(JSONArray arr) throws JSONException {
		List<String> lst = new ArrayList<String>();
		for (int k = 0; k < arr.length(); k++) {
			String format = arr.getString(k);

			if (StringUtils.isNotBlank(format)) {
				lst.add(format);
			}
		}
		return lst;
	}

	public FCproJob upload(File file, String ext, String profile, String label) {
		return upload(file, ext, profile, null, label);
	}

	/**
	 * Opens the file, delegates to the stream overload, and closes the stream in finally; an
	 * IOException from close is wrapped and replaces any exception already in flight.
	 */
	public FCproJob upload(File file, String ext, String profile,
			List<String> additionals, String label) {
		FileInputStream ins = null;
		try {
			ins = new FileInputStream(file);
			return upload(ins, ext, profile, additionals, label);
		} catch (FileNotFoundException e) {
			throw new GenericFCproClientException(e);
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					throw new GenericFCproClientException(e);
				}
			}
		}
	}

	/**
	 * The caller keeps ownership of ins; it is read to its end but not closed. The client is
	 * created before validateHash runs, and validateHash may issue its own GetServerHash request
	 * first.
	 */
	public FCproJob upload(InputStream ins, String ext, String profile,
			List<String> additionals, String label) {

		try {

			DefaultHttpClient httpclient = createHttpClient();

			validateHash();

			// maxPage is fixed at 0, and outExts is always present. Example: additionals ["txt",
			// "html"] are joined to "txt,html" and sent as "txt%2Chtml"; a null or empty list
			// leaves the value empty.
			String url = endpoint + "/UploadJobEx3?ext="
					+ URLEncoder.encode(ext, urlEncodingCharset)
					+ "&settingsName="
					+ URLEncoder.encode(profile, urlEncodingCharset)
					+ "&maxPage=0&outExts=";

			if (additionals != null && !additionals.isEmpty()) {
				url = url
						+ URLEncoder.encode(
								StringUtils.join(additionals, ","),
								urlEncodingCharset);
			}
			if (label != null) {
				url = url + "&label="
						+ URLEncoder.encode(label, urlEncodingCharset);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("PUT url=" + url);
			}

			HttpPut put = new HttpPut(url);

			put.addHeader("Content-Type", "application/octet-stream");

			final String printurl = url;

			// The body is streamed straight from ins when HttpClient writes the request, so ins
			// must still be open when execute runs; EntityTemplate reports an unknown length.
			ContentProducer cp = new ContentProducer() {
				@Override
				public void writeTo(OutputStream outstream) throws IOException {
					long bytesWritten = IOUtils.copyLarge(ins, outstream);
					if (logger.isDebugEnabled()) {
						logger.debug("bytes transferred: " + bytesWritten
								+ ", url=" + printurl);
					}
				}
			};

			HttpEntity entity = new EntityTemplate(cp);
			put.setEntity(entity);

			prepareRequest(put);

			String content = httpclient.execute(put, new StringResponseHandler());

			if (logger.isDebugEnabled()) {
				logger.debug(content);
			}

			// The returned job carries the server's guid, which the status, result and download
			// calls take as jobID.
			JSONObject json = new JSONObject(content);
			return jsonToJob(json.getJSONObject("UploadJobEx3Result"));

		} catch (ClientProtocolException e) {
			throw new GenericFCproClientException(e);
		} catch (IOException | JSONException e) {
			throw new GenericFCproClientException(e);
		}
	}

	public void download(String jobGuid, File outFile) {

		download(jobGuid, outFile, 0);
	}

	/**
	 * FileOutputStream creates or truncates outFile before any request is made, so a failed
	 * download can leave an empty or partial file; the stream is closed in finally.
	 */
	public void download(String jobGuid, File outFile, int index) {

		FileOutputStream outs = null;
		try {
			outs = new FileOutputStream(outFile);
			download(jobGuid, outs, index);
		} catch (FileNotFoundException e) {
			throw new GenericFCproClientException(e);
		} finally {
			if (outs != null) {
				try {
					outs.close();
				} catch (IOException e) {
					throw new GenericFCproClientException(e);
				}
			}
		}
	}

	/**
	 * The caller owns outs and it is not closed here; StreamResponseHandler writes the response
	 * body into it.
	 */
	public void download(String jobGuid, OutputStream outs, int index) {

		DefaultHttpClient httpclient = createHttpClient();

		try {
			HttpGet get = new HttpGet(endpoint + "/GetResultEx?jobID="
					+ URLEncoder.encode(jobGuid, urlEncodingCharset)
					+ "&index=" + index);

			if (logger.isDebugEnabled()) {
				logger.debug(get.getURI());
			}

			StreamResponseHandler handler = new StreamResponseHandler(outs);

			prepareRequest(get);

			httpclient.execute(get, handler);

		} catch (UnsupportedEncodingException e) {
			throw new GenericFCproClientException(e);
		} catch (ClientProtocolException e) {
			throw new GenericFCproClientException(e);
		} catch (IOException e) {
			throw new GenericFCproClientException(e);
		}
	}

	/**
	 * All fields are read with getString or getInt, so a record missing any of them throws; blank
	 * date strings become null through parseISODate.
	 */
	private FCproJob jsonToJob(JSONObject jsonJob) {

		FCproJob job = new FCproJob();

		try {

			job.setGuid(jsonJob.getString("JobGuid"));
			job.setJobId(jsonJob.getInt("JobID"));
			job.setPageCount(jsonJob.getInt("PageCount"));
			job.setStatus(FCproStatus.getStatusFromValue(jsonJob
					.getInt("Status")));

			job.setOwner(jsonJob.getString("UserName"));
			job.setLabel(jsonJob.getString("JobLabel"));
			job.setError(jsonJob.getString("Errors"));

			job.setCreated(parseISODate(jsonJob.getString("CreationDateISO")));
			job.setConverted(parseISODate(jsonJob.getString("FinishedDateISO")));

		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		}

		return job;
	}

	/**
	 * Parse an ISO date string with a time zone offset (+hh:mm, -hh:mm or Z) into a Date object
	 * 
	 * @param input
	 * @return Date, or null for blank input
	 */
	private Date parseISODate(String input) {

		// Blank input gives null, which is how jobs with no finished date end up with a null
		// converted date.
		if (input == null || input.trim().equals("")) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Index of "T" plus 9 skips the "T" and the eight characters of "HH:mm:ss". Example:
		// "yyyy-MM-ddTHH:mm:ss+01:00" becomes "yyyy-MM-ddTHH:mm:ssGMT+01:00", and a trailing "Z"
		// becomes "...ssGMT". Fractional seconds are not handled by this split. Input shorter than
		// the computed index throws StringIndexOutOfBoundsException.
		int i = input.indexOf("T") + 9;
		sb.append(input.substring(0, i)).append("GMT").append(input.substring(i).trim().replace("Z", ""));
		try {
			return sdf.parse(sb.toString());
		} catch (ParseException e) {
			logger.error(e.getMessage());
			return new Date();
		}
	}

	/**
	 * All four ints are required; a missing one is wrapped as GenericFCproClientException.
	 */
	private FCproEnumJobsResult jsonToEnumJobResult(JSONObject jsonEnumJobResult) {
		FCproEnumJobsResult result = new FCproEnumJobsResult();
		try {
			result.setJobEnumID(jsonEnumJobResult.getInt("JobEnumID"));
			result.setPagesCount(jsonEnumJobResult.getInt("PagesCount"));
			result.setPageSize(jsonEnumJobResult.getInt("PageSize"));
			result.setTotalJobs(jsonEnumJobResult.getInt("TotalJobs"));
			return result;
		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		}
	}

	/**
	 * A new client is built for every request, so connections are not reused; this matches the
	 * Connection: close header set in prepareRequest.
	 */
	private DefaultHttpClient createHttpClient() {

		DefaultHttpClient httpclient = new DefaultHttpClient();

		if (isSecureEndpoint()) {

			// default trust managers and hostname verification
			SSLContext sslcontext;
			try {
				// init with nulls uses the JVM default key and trust managers; the registered port
				// 443 applies only when the endpoint URL gives no port.
				sslcontext = SSLContext.getInstance("TLS");
				sslcontext.init(null, null, null);
			} catch (NoSuchAlgorithmException | KeyManagementException e) {
				throw new GenericFCproClientException(e);
			}

			SSLSocketFactory ssf = new SSLSocketFactory(sslcontext);

			ClientConnectionManager ccm = httpclient.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", ssf, 443));
		}

		// The provider covers any host and realm and is used if the server challenges;
		// prepareRequest already sends the same credentials preemptively.
		if (StringUtils.isNotBlank(user)) {

			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			Credentials credentials = new UsernamePasswordCredentials(
					user, password);
			credsProvider.setCredentials(AuthScope.ANY, credentials);

			httpclient.setCredentialsProvider(credsProvider);
		}

		// The same connectionTimeout value limits both connection setup and waiting for data, read
		// fresh on each call.
		httpclient.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTimeout);
		httpclient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
				connectionTimeout);

		httpclient.getParams().setBooleanParameter(
				CoreConnectionPNames.STALE_CONNECTION_CHECK, true);

		return httpclient;
	}

	/**
	 * Order matters: the key check runs first and may send its own request, then a fresh client
	 * sends the GET. The body must be a JSON object; an array or plain text throws JSONException,
	 * which is wrapped.
	 */
	private JSONObject doSimpleJsonGet(String methodUri) {

		JSONObject json;

		try {

			if (needAPIKeyCheck(methodUri)) {
				validateHash();
			}

			DefaultHttpClient httpclient = createHttpClient();

			HttpGet get = new HttpGet(endpoint + methodUri);
			prepareRequest(get);
			String content = httpclient.execute(get, new StringResponseHandler());

			if (logger.isDebugEnabled()) {
				logger.debug("Response: uri=" + methodUri + " content="
						+ content);
			}

			json = new JSONObject(content);

		} catch (JSONException e) {
			throw new GenericFCproClientException(e);
		} catch (ClientProtocolException e) {
			throw new GenericFCproClientException(e);
		} catch (IOException e) {
			throw new GenericFCproClientException(e);
		}

		return json;
	}

	/**
	 * Substring matching, so query strings do not affect the result. GetServerHash must stay
	 * exempt because validateHash calls it, and the other three paths can be called before a key
	 * is known.
	 */
	private boolean needAPIKeyCheck(String uri) {
		if (uri.contains("/GetServerHash")) {
			return false;
		}
		if (uri.contains("/GetSettingsCollection")) {
			return false;
		}
		if (uri.contains("/Admin/IsStarted")) {
			return false;
		}
		if (uri.contains("/Admin/Start")) {
			return false;
		}

		return true;
	}

	/**
	 * Sends a GetServerHash request on every call; only validateHash caches the outcome.
	 */
	public boolean isApiKeyValid(int apikey) {
		int serverHash = getServerHash();
		return apikey == serverHash;
	}

	/**
	 * After one success later calls return at once; a failure leaves the flag false, so the next
	 * call checks again and throws again.
	 */
	private void validateHash() {

		if (apiKeyValidatedSuccessfully) {
			return;
		}

		if (!isApiKeyValid(apiHash)) {
			throw new ApiKeyInvalidException(
					"The REST API-Key is invalid: key=" + apiHash);
		}

		apiKeyValidatedSuccessfully = true;
	}

	private void prepareRequest(HttpRequestBase request) {

		if (StringUtils.isNotBlank(user)) {
			// Plain string concatenation, so a null password is sent as "u:null". Example: user
			// "u" and password "p" give "u:p", which encodes to "dTpw" and the header "Basic
			// dTpw".
			String clean = user + ":" + password;
			String value;
			try {
				byte[] encoded = Base64.encodeBase64(clean
						.getBytes(credentialsCharset));
				String stringVal = new String(encoded, "US-ASCII");
				value = "Basic " + stringVal;
			} catch (UnsupportedEncodingException e) {
				throw new GenericFCproClientException(e);
			}
			BasicHeader header = new BasicHeader("Authorization", value);
			request.setHeader(header);
		}

		// no keep-alive: close the connection after each request
		request.setHeader("Connection", "close");
	}

	public final String getEndpoint() {
		return endpoint;
	}

	public final void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public final String getUser() {
		return user;
	}

	public final void setUser(String user) {
		this.user = user;
	}

	protected final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	/**
	 * A blank endpoint or one without a scheme counts as plain HTTP; a malformed URI throws, and
	 * because createHttpClient calls this method, every request then fails the same way.
	 */
	public boolean isSecureEndpoint() {

		if (StringUtils.isBlank(endpoint)) {
			return false;
		}

		try {
			final URI url = new URI(endpoint);

			final String scheme = url.getScheme();
			if (!StringUtils.isNotBlank(scheme)) {
				return false;
			}

			return scheme.equalsIgnoreCase("https");

		} catch (URISyntaxException e) {
			throw new GenericFCproClientException(e);
		}
	}

	public final String getCredentialsCharset() {
		return credentialsCharset;
	}

	public final void setCredentialsCharset(String credentialsCharset) {
		this.credentialsCharset = credentialsCharset;
	}

	public final String getUrlEncodingCharset() {
		return urlEncodingCharset;
	}

	public final void setUrlEncodingCharset(String urlEncodingCharset) {
		this.urlEncodingCharset = urlEncodingCharset;
	}

	public final int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Takes effect on the next request, since createHttpClient reads the field each time it builds
	 * a client.
	 */
	public final void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Does not reset apiKeyValidatedSuccessfully, so a new key is checked only on an instance that
	 * has not validated one yet.
	 */
	public final void setApiHash(int apiHash) {
		this.apiHash = apiHash;
	}
}
