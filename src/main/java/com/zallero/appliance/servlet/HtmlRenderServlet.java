/*
 * Renders a task page as HTML for a crowd worker. Every GET, POST and Spring handler call ends in
 * doPost, which reads the request parameters and a workerId cookie, may first return a hit the
 * worker is giving up, then picks or assigns a hit and builds one FreeMarker parameter map before
 * writing the processed template. The map is filled in a fixed order: getInitialParameters adds
 * worker, country and submit-URL entries, prepareTemplateData adds question, instruction and
 * answer data, and the qualification, training, information-extraction and grid builders add to
 * the same map and read keys the earlier steps put there. Training views compare a submitted
 * assignment's stored answers with gold values that the question data holds under keys of the form
 * "gold_<answerCode>". Any exception thrown while a request is handled is caught in doPost and
 * turned into a generic error page.
 */
package com.zallero.appliance.servlet;

import com.zallero.account.model.License;
import com.zallero.account.model.endpoint.MturkEndpointConfig;
import com.zallero.appliance.IExternalService;
import com.zallero.appliance.INativeContentConverter;
import com.zallero.appliance.freemarker.MethodFactory;
import com.zallero.appliance.impl.S3SecuredDocumentsHandler;
import com.zallero.appliance.model.AnswerDTO;
import com.zallero.appliance.model.InformationExtractionData;
import com.zallero.appliance.model.QuestionDTO;
import com.zallero.appliance.model.RunDTO;
import com.zallero.appliance.taskrender.ITaskRenderPlugin;
import com.zallero.appliance.util.TaskPreviewTokenService;
import com.zallero.objective.IAnswerComparator;
import com.zallero.objective.model.AnswerCompareStatistics;
import com.zallero.objective.model.AnswerCompareStatisticsTab;
import com.zallero.requester.dto.QualificationRequirementDTO;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.Country;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.FAQItem;
import com.zallero.requester.model.InstructionItem;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.requester.service.answer.IAnswerService;
import com.zallero.requester.service.common.ICountryLookupService;
import com.zallero.requester.service.event.IEventTrackingFacade;
import com.zallero.requester.service.question.IQuestionService;
import com.zallero.requester.service.task.IEndpointTaskAssignmentPriceService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentAnswerService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.worker.IWorkerDisplayedItemService;
import com.zallero.requester.service.worker.IWorkerHitSelector;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.service.worker.impl.WorkerDisplayedItemService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.IAnswerSpliter;
import com.zallero.worker.model.Worker;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.performance.PerformanceMetric;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dorsadex.service.hazelcast.DistributedLocks;
import com.dorsadex.service.properties.HtmlRenderUrlProperties;
import com.dorsadex.service.properties.ServiceProperties;
import com.dorsadex.utils.lang.LazyInvocationUtils;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpRequestHandler;

/**
 * Registered as the Spring bean "HTMLRenderer" and usable both as a servlet and as an
 * HttpRequestHandler. The single instance serves every request, so per-request data lives only in
 * local variables and in the template parameter map, while fields hold injected services and the
 * submit URL defaults.
 */
@Component("HTMLRenderer")
public class HtmlRenderServlet extends HttpServlet implements HttpRequestHandler {

	private static final Logger logger = LoggerFactory.getLogger(HtmlRenderServlet.class);

	/**
	 * Request attribute key under which a map from answer type name to IAnswerComparator may be
	 * placed; renderHit reads it and hands it to the IE and grid training builders, and
	 * getGroupAnswerDetails adds tab details only when this map is non-empty and holds a
	 * comparator for the answer's type.
	 */
	public static final String ANSWER_COMPARATORS = "answerComparators";
	/**
	 * JSON keys used by both convertAnswerToJsonMap overloads: a GROUP answer's details go under
	 * "group" and an INFO_EXTRACTION answer's merged details go under
	 * "informationExtractionAnswer"; any other answer type is keyed by its own answer code.
	 */
	private static final String ANSWER_JSON_PARAMETER_GROUP = "group";
	private static final String ANSWER_JSON_PARAMETER_INFORMATION_EXTRACTION_ANSWER = "informationExtractionAnswer";
	private static final String USER_AGENT = "User-Agent";
	private static final String REFERER = "referer";

	/**
	 * Sentinel assignmentId value; getHitToRender and setQualificationsParams treat it like a
	 * missing id, so the worker gets a preview hit and no acceptedTime is set.
	 */
	private static final String ASSIGNMENT_ID_NOT_AVAILABLE = "ASSIGNMENT_ID_NOT_AVAILABLE";
	/**
	 * Used by writeMessage and writeResponse, which replace the plain "text/html" type set at the
	 * start of doPost.
	 */
	private static final String CONTENT_TYPE_UTF_8 = "text/html; charset="
			+ StandardCharsets.UTF_8.name();

	/**
	 * String.format templates whose single %s receives the URL-encoded question keywords in
	 * generateOopsHref; getOopsUrl uses them only when the license's endpoint config gives no
	 * non-blank URL for the current mode.
	 */
	private static final String DEFAULT_OOPS_PRODUCTION_HREF_TEMPLATE_PARAM_VALUE = "https://www.mturk.com/mturk/searchbar?selectedSearchType=hitgroups&searchWords=%s&minReward=0.00&x=0&y=0";
	private static final String DEFAULT_OOPS_SANDBOX_HREF_TEMPLATE_PARAM_VALUE = "https://workersandbox.mturk.com/mturk/searchbar?selectedSearchType=hitgroups&searchWords=%s&minReward=0.00&x=0&y=0";

	private static final String TASK_IS_NOT_AVAILABLE_MESSAGE = "Task is currently not available. Please, try to complete this task later.";
	private static final String TASK_IS_NOT_FOUND_MESSAGE = "Task cannot be rendered. Please, skip it.";
	private static final String NO_TEMPLATE_MESSAGE = "Template is not defined for the task";

	/**
	 * createRequiredMessage replaces this placeholder with a description, so "Submission UUID"
	 * yields "Submission UUID is required !".
	 */
	private static final String REQUEST_PARAMETER_PLACE_HOLDER = "${requestParameter}";
	private static final String REQUEST_PARAMETER_VALIDATION_MESSAGE = REQUEST_PARAMETER_PLACE_HOLDER
			+ " is required !";
	private static final String REQUEST_ERROR = "Error occurred while processing the request";
	private static final String DEFAULT_ERROR_MESSAGE = "<h2>Oops... It seems that page you requested does not exist or can not be opened. Please choose an other available task or try again later!</h2>";

	private static final String WORKER_ID = "workerId";
	/**
	 * 60 * 60 * 24 * 7 = 604800 seconds; doPost re-sends the cookie on every request that has a
	 * worker id, so the week restarts at each visit.
	 */
	private static final int COOKIE_MAX_AGE_ONE_WEEK = 60 * 60 * 24 * 7; // one week
																		// in seconds

	private String defaultSandboxMturkSubmitFormUrl = "https://workersandbox.mturk.com/mturk/externalSubmit";
	/**
	 * These four defaults are overwritten in init by initSubmitUrls, so the inline values hold
	 * only until the bean is initialised; afterwards getExternalSubmitUrl falls back to the
	 * property values whenever a license's endpoint config leaves a URL blank.
	 */
	private String defaultProductionMturkSubmitFormUrl = "https://www.mturk.com/mturk/externalSubmit";
	private String defaultSecureSandboxMturkSubmitFormUrl = "https://workersandbox.mturk.com/mturk/externalSubmit";
	private String defaultSecureProductionMturkSubmitFormUrl = "https://www.mturk.com/mturk/externalSubmit";

	/**
	 * Returns a filtered view of the parameter map, keeping only names that match "[0-9]*_.*",
	 * that is optional digits followed by an underscore. For example "12_price_toCheck" is kept
	 * and "workerId" is dropped; since the digits are optional, "_x" is kept too. Callers look up
	 * worker answers by names built as "<itemId>_<code>...".
	 */
	public static Map<String, String[]> getWorkerAnswersMap(
			Map<String, String[]> parameterMap) {
		return Maps.filterKeys(parameterMap, key -> key != null
				&& key.matches("[0-9]*_.*"));
	}

	/**
	 * FreeMarker configuration; templates are looked up with a template UUID used as the template
	 * name.
	 */
	@Autowired
	private Configuration configuration;

	@Autowired
	private IWorkerService workerService;

	@Autowired
	private ICountryLookupService countryLookupService;

	@Autowired
	private IExternalService externalService;

	@Autowired
	private INativeContentConverter nativeContentConverter;

	/**
	 * Starts with every ITaskRenderPlugin bean; init removes the inactive ones, so
	 * prepareTemplateData calls addTemplateData only on active plugins, in list order.
	 */
	@Autowired
	private final List<ITaskRenderPlugin> taskRenderPlugins = new ArrayList<>();

	@Autowired
	private IAnswerService answerService;

	@Autowired
	private IWorkerHitSelector workerHitSelector;

	@Autowired
	private IWorkerTaskAssigner taskAssigner;

	@Autowired
	private ITaskAssignmentService taskAssignmentService;

	@Autowired
	private ITaskAssignmentAnswerService taskAssignmentAnswerService;

	@Autowired
	private IHitService hitService;

	@Autowired
	private IWorkerDisplayedItemService workerDisplayedItemService;

	@Autowired
	private IEndpointTaskService endpointTaskService;

	@Autowired
	private IQuestionService questionService;

	/**
	 * Wraps only the task assignment call in assignHitToWorker, so a failed assignment is retried
	 * as the database retry template is configured before the error is recorded.
	 */
	@Autowired
	@Qualifier("databaseRetryTemplate")
	private RetryTemplate retryTemplate;

	@Autowired
	private ITemplateService templateService;

	@Autowired
	private S3SecuredDocumentsHandler s3SecuredDocumentsHandler;

	@Autowired
	private TaskPreviewTokenService taskPreviewTokenService;

	@Autowired
	private IEndpointTaskAssignmentPriceService assignmentPriceService;

	@Autowired
	private ServiceProperties serviceProperties;

	@Autowired
	private HtmlRenderUrlProperties htmlRenderUrlProperties;

	/**
	 * Used only in getHitToRender to serialise hit selection and assignment across nodes while
	 * dynamic task rendering is enabled for the task.
	 */
	@Autowired
	private DistributedLocks distributedLocks;

	@Autowired
	private IEventTrackingFacade eventTrackingFacade;

	/**
	 * Runs once after injection and before any request is served; initSubmitUrls needs
	 * htmlRenderUrlProperties to be injected already, which is why it is called here and not in a
	 * field initialiser.
	 */
	@PostConstruct
	public void init() {
		// Only active plugins
		taskRenderPlugins.removeIf(plugin -> !plugin.isActive());
		initSubmitUrls();
	}

	/**
	 * Public entry point for callers outside the servlet container; it behaves exactly like a
	 * POST.
	 */
	public void processPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	/**
	 * GET requests take the same path as POST, so every parameter can arrive either in the query
	 * string or in a form body.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	/**
	 * Spring HttpRequestHandler entry point; the performance metric annotation wraps the whole
	 * render because everything runs inside doPost.
	 */
	@Override
	@PerformanceMetric("HtmlRenderServlet.doPost")
	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Set before anything else so error messages written early are sent as HTML; writeMessage
		// and writeResponse later replace this with the UTF-8 content type.
		resp.setContentType("text/html");
		// The P3P compact policy header is added to every response, including the validation and
		// error responses.
		resp.addHeader("P3P",
				"CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");

		// Declared outside the try so the catch block can attach the submission UUID to the error
		// event; it stays null if reading the parameters fails.
		String hitUUID = null;
		try {
			String assignmentId = req.getParameter("assignmentId");
			String completeAssignmentId = req.getParameter("completeAssignmentId");
			hitUUID = req.getParameter("submissionUUID");
			String endpointTaskId = req.getParameter("hitId");
			String workerId = req.getParameter("workerId");
			String taskPreviewToken = req.getParameter("taskPreviewToken");

			// Packed into an array so the three ids go to the logger's varargs form.
			Object[] logParams = { endpointTaskId, hitUUID, assignmentId };
			logger.debug("HIT #{} render for submission #{}, assignment #{}", logParams);
			Map<String, Cookie> cookieMap = getCookieMap(req);
			// A non-blank workerId parameter always wins; the cookie is read only when the
			// parameter is absent or blank. The resolved id is passed to hit selection, while
			// getInitialParameters and prepareTemplateData read the raw request parameter again.
			if (StringUtils.isBlank(workerId)
					&& cookieMap.containsKey(WORKER_ID)) {
				workerId = cookieMap.get(WORKER_ID).getValue();
			}
			// The cookie is refreshed with a new one-week age and the secure flag each time a
			// worker id is known, so the id survives pages that omit the parameter.
			if (!StringUtils.isBlank(workerId)) {
				Cookie workerIdCookie = new Cookie(WORKER_ID, workerId);
				workerIdCookie.setMaxAge(COOKIE_MAX_AGE_ONE_WEEK);
				workerIdCookie.setSecure(true);
				resp.addCookie(workerIdCookie);
			}
			// Runs after the cookie is added but before any service call; a missing submissionUUID
			// writes the required-parameter message and ends the request without selecting a hit.
			if (!isRequestValid(hitUUID, resp)) {
				return;
			}

			// The result is used only as the preview flag of writeResponse, which lets a template
			// with secured content render even when the hit is not active.
			boolean isTokenCorrect = taskPreviewTokenService.checkToken(taskPreviewToken);

			// Runs before getHitToRender, so any hit released here has already been returned when
			// the next hit is picked for this worker.
			returnHit(req);

			// Null when no hit could be found for preview or the assignment failed; renderHit then
			// writes the availability message instead of the task.
			RunDTO runDTO = getHitToRender(hitUUID, endpointTaskId, workerId, assignmentId);

			// The price is stored only when an assignment id was sent and a hit was found; the
			// ASSIGNMENT_ID_NOT_AVAILABLE sentinel is not excluded here.
			if (assignmentId != null && runDTO != null) {
				assignmentPriceService.storeAssignmentPrice(assignmentId, runDTO.getHitTypePrice());
			}

			renderHit(req, resp, assignmentId, completeAssignmentId, endpointTaskId, runDTO, isTokenCorrect);
		} catch (Exception e) {
			// Whatever was already written to the response stays there and the generic error text
			// follows it; the exception itself is recorded through the event tracking facade, not
			// shown to the worker.
			resp.getWriter()
					.println("<h2>Oops... It seems that page you requested does not exist or can not be opened. Please choose an other available task or try again later!</h2>");
			eventTrackingFacade.errorHtmlRender(hitUUID, logger, REQUEST_ERROR, e);
		}
	}

	/**
	 * Releases a hit the worker is giving up, in one of two ways. An explicit returnedAssignmentId
	 * parameter wins and ends the method. Otherwise the referer is split once at "?"; only when
	 * the part before it ends with "return" and a query exists is that query parsed. For example a
	 * referer ".../task/return?hitId=abc&x=1" gives the map {hitId=abc, x=1} and returnHit("abc").
	 */
	private void returnHit(HttpServletRequest request) {
		String returnedAssignmentId = request.getParameter("returnedAssignmentId");
		if (returnedAssignmentId != null) {
			hitService.returnHit(returnedAssignmentId);
			return;
		}
		String header = request.getHeader(REFERER);
		if (header != null && !header.isEmpty()) {
			String[] split = header.split("\\?", 2);
			if (split[0].endsWith("return") && split.length == 2) {
				// Guava's key-value splitter throws IllegalArgumentException when a pair has no
				// "=" or a key repeats; such an exception reaches the catch in doPost and the
				// error page is shown.
				Map<String, String> parameters = Splitter.onPattern("&").trimResults().withKeyValueSeparator("=")
						.split(split[1]);
				hitService.returnHit(parameters.get("hitId"));
			}
		}
	}

	/**
	 * Chooses one of three outputs: the availability message when no run was found, the processed
	 * template when the run names one, or the fixed no-template message. Preview mode is decided
	 * here by the missing hitId parameter and is later used to fill preview default answers.
	 */
	private void renderHit(HttpServletRequest req, HttpServletResponse resp,
			String assignmentId, String completeAssignmentId, String endpointTaskId, RunDTO runDTO,
			boolean isTokenCorrect) throws Exception {
		boolean isPreview = endpointTaskId == null;
		// When the request gave no task id, or an empty one while a run exists, the hit's own uuid
		// becomes the task id used for the template parameters and logging; isPreview was computed
		// before and stays as it was.
		if (endpointTaskId == null || ((endpointTaskId.isEmpty()) && (runDTO != null))) {
			AwsHit awsHit = hitService.getByIdEager(runDTO.getHitId(), "assignments");
			endpointTaskId = awsHit.getUuid();
		}
		// define template
		String templateUUID = getTemplateUUID(runDTO);
		int size;
		boolean taskAvailable = runDTO != null;
		if (!taskAvailable) {
			size = writeAvailabilityInfo(resp, endpointTaskId);
		} else if (templateUUID != null) {
			// The run's template UUID is the template name in the FreeMarker configuration.
			Template template = configuration.getTemplate(templateUUID);

			Question question = runDTO.getQuestion();
			// Set on the question before the model is built so the question object put into the
			// template already carries the qualification training flag.
			question.setQualificationTraining(runDTO.isQualificationTraining());

			// getInitialParameters must run first because every later step adds to the same map,
			// and the IE and grid builders read the "testData" and "failedTestCount" entries that
			// prepareTemplateData and getInstructionItem put there.
			Map<String, Object> templateParameters = getInitialParameters(req, runDTO, assignmentId, endpointTaskId);
			List<QuestionDTO> questionTemplateData = prepareTemplateData(req, question, completeAssignmentId,
					templateParameters, runDTO, isPreview);
			setQualificationsParams(assignmentId, templateParameters, runDTO);

			// Training data is added only for qualification runs; prepareTrainingData sets its
			// keys to null when the assignment is not yet submitted.
			if (runDTO.isQualification()) {
				prepareTrainingData(templateParameters, assignmentId, questionTemplateData, question);
			}
			// May be null when no comparators were set on the request; the builders below accept
			// that and then skip the per-tab comparison details.
			@SuppressWarnings("unchecked")
			Map<String, IAnswerComparator> comparators = (Map<String, IAnswerComparator>) req.
					getAttribute(ANSWER_COMPARATORS);

			prepareIEDefaultAndTrainingData(req, assignmentId, question.getId(),
					templateParameters, comparators, questionTemplateData, runDTO);
			prepareGridTrainingData(assignmentId, question.getId(),
					templateParameters, comparators, questionTemplateData);

			templateParameters.put("onlineLearningEGID", runDTO.getOnlineLearningEGID());
			templateParameters.put("onlineLearningApplicationURL", serviceProperties.getOnlineLearningServiceUrl());
			templateParameters.put("submitDataToWF", serviceProperties.isSubmitDataToWF());

			// isTokenCorrect is passed as the preview flag, so a valid preview token lets secured
			// content render without an active hit.
			size = writeResponse(template, templateParameters, resp, isTokenCorrect);
		} else {
			writeMessage(resp, NO_TEMPLATE_MESSAGE);
			size = NO_TEMPLATE_MESSAGE.length();
		}
		logger.debug("Response for '{}' was written, size : {}", endpointTaskId, size);
	}

	/**
	 * Prepares and write response with a message about assignment availability.
	 */
	private int writeAvailabilityInfo(HttpServletResponse resp, String endpointTaskId) throws Exception {
		int size;
		RunDTO runDTO = externalService.createRunDtoForAvailabilityMessage(endpointTaskId);
		String templateUuid = runDTO.getAvailabilityTemplateUUID();

		if (templateUuid == null) {
			if (runDTO.isTaskNotFound()) {
				writeMessage(resp, TASK_IS_NOT_FOUND_MESSAGE);
				size = TASK_IS_NOT_FOUND_MESSAGE.length();
			} else {
				writeMessage(resp, TASK_IS_NOT_AVAILABLE_MESSAGE);
				size = TASK_IS_NOT_AVAILABLE_MESSAGE.length();
			}
		} else {
			Template template = configuration.getTemplate(templateUuid);
			size = writeResponse(template, new HashMap<>(), resp, false);
		}
		return size;
	}

	/**
	 * Indexes the request cookies by name; a null cookie array gives an empty map, and when two
	 * cookies share a name the later one in the array wins.
	 */
	private Map<String, Cookie> getCookieMap(HttpServletRequest req) {
		Map<String, Cookie> cookieMap = new HashMap<>();
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				cookieMap.put(cookie.getName(), cookie);
			}
		}
		return cookieMap;
	}

	/**
	 * Decides between preview and accepted task and may hold a distributed lock while doing so.
	 * The task counts as accepted only with an assignmentId that is not the sentinel and a
	 * non-null workerId; for example assignmentId "ASSIGNMENT_ID_NOT_AVAILABLE" with workerId "W1"
	 * gives a preview hit. The found hit is then turned into a RunDTO, or null is returned.
	 */
	private RunDTO getHitToRender(String hitUuid, String taskNativeId, String workerId, String assignmentId) {
		boolean taskAccepted = assignmentId != null
				&& !ASSIGNMENT_ID_NOT_AVAILABLE.equals(assignmentId)
				&& workerId != null;
		boolean preview = taskNativeId == null;
		// Dynamic rendering is looked up only when a task id was sent; previews without a task id
		// never take the lock.
		boolean dynamicTaskRenderingEnabled = !preview
				&& endpointTaskService.isDynamicTaskRenderingEnabled(taskNativeId);

		AwsHit hit;
		if (dynamicTaskRenderingEnabled) {
			// The lock is held for the whole selection or assignment and released in the finally
			// block, so an exception from the selector still unlocks it.
			distributedLocks.lockHitForRendering();
			try {
				hit = processGetAwsHit(hitUuid, taskNativeId, workerId, assignmentId, taskAccepted);
			} finally {
				distributedLocks.unlockHitForRendering();
			}
		} else {
			hit = processGetAwsHit(hitUuid, taskNativeId, workerId, assignmentId, taskAccepted);
		}
		RunDTO res = null;
		if (hit != null) {
			res = externalService.createRunDtoForHitAndTask(hit, taskNativeId);
		}

		return res;
	}

	/**
	 * Assigns the hit to the worker when the task is accepted, otherwise finds a hit for preview.
	 */
	private AwsHit processGetAwsHit(String hitUuid, String taskNativeId, String workerId, String assignmentId,
			boolean taskAccepted) {
		AwsHit hit;
		if (taskAccepted) {
			hit = assignHitToWorker(hitUuid, taskNativeId, workerId, assignmentId);
		} else {
			hit = workerHitSelector.findHitForPreview(hitUuid, taskNativeId, workerId, false);
		}
		return hit;
	}

	/**
	 * Assigns task to worker using the database retry template. Returns null if assignment fails.
	 */
	private AwsHit assignHitToWorker(String hitUuid, final String endpointTaskNativeId,
			final String workerId, final String assignmentId) {
		AwsHit res;
		try {
			// The retry template re-invokes assignTask on the failures it is configured to retry;
			// only when it finally throws is the failure recorded and null returned, which makes
			// doPost render the availability message.
			res = retryTemplate
					.execute(context -> taskAssigner.assignTask(hitUuid, endpointTaskNativeId,
							workerId, assignmentId));
		} catch (Exception e) {
			eventTrackingFacade.errorTaskAssignmentFailed(hitUuid, workerId, assignmentId, logger, e);
			res = null;
		}
		return res;
	}

	/**
	 * Builds the base template map: request data, worker, country, assignment ids, submit URLs and
	 * helper URLs. The worker record is looked up or created only when an endpoint task exists for
	 * the native task id and a workerId parameter is present; otherwise "worker" is null and the
	 * worker statistics are skipped.
	 */
	private Map<String, Object> getInitialParameters(HttpServletRequest req,
			RunDTO runDTO, String assignmentId, String taskNativeId) {
		Map<String, Object> templateParameters = new HashMap<>();
		String workerId = req.getParameter(WORKER_ID);
		EndpointTask endpointTask = endpointTaskService.getByNativeId(taskNativeId);
		Worker worker = null;
		if (endpointTask != null) {
			// The license for creating the worker comes from the endpoint task's crowd, not from
			// the run's license used below for "licenseUUID".
			License license = endpointTask.getCrowd().getLicense();
			worker = getOrCreateWorker(workerId, license, runDTO.getSandboxInd());
		}

		String userAgent = req.getHeader(USER_AGENT);
		templateParameters.put("User_Agent", userAgent);
		templateParameters.put("taskId", taskNativeId);
		templateParameters.put("submissionUUID", runDTO.getHitUUID());
		templateParameters.put("worker", worker);
		templateParameters.put("workerId", workerId);
		templateParameters.put("requestURL", req.getRequestURL());
		templateParameters.put("contextPath", req.getContextPath());
		templateParameters.put("mturkSubmit", "empty");

		License license = runDTO.getLicense();
		Country country;
		if (license != null) {
			templateParameters.put("licenseUUID", license.getUuid());
		}
		if (runDTO.getCrowd() != null) {
			templateParameters.put("crowdId", runDTO.getCrowd().getId());
		}
		// A known worker's stored country is used, with an IP lookup and save only when none is
		// stored; without a worker the country is looked up from the remote address on every
		// request and not saved.
		if (worker != null) {
			prepareWorkerStatistics(templateParameters, runDTO, worker);

			String ipAddr = req.getRemoteAddr();
			country = detectAndUpdateWorkerCoutry(worker, ipAddr);
		} else {
			country = countryLookupService.getCountry(req.getRemoteAddr());
		}

		// "assignedWorkerId" is added only when the hit exists and already has an assigned worker,
		// so templates must handle the key being absent.
		AwsHit awsHit = hitService.getById(runDTO.getHitId());
		if (awsHit != null) {
			String assignedWorkerId = awsHit.getAssignedWorkerId();
			if (assignedWorkerId != null) {
				templateParameters.put("assignedWorkerId", assignedWorkerId);
			}
		}

		templateParameters.put("run", runDTO);
		templateParameters.put("country", country);
		// An empty string stands for an unknown country so templates always get a country code
		// value.
		templateParameters.put("countryCode", country == null ? "" : country.getId());
		templateParameters.put("assignmentCount", runDTO.getAssigmnetCount());
		templateParameters.put("assignmentId", assignmentId);
		// Index 0 holds the plain submit URL and index 1 the secure one; both are empty strings
		// when no assignment id was sent.
		String[] urls = getExternalSubmitUrl(assignmentId, runDTO);
		templateParameters.put("mturkExternalSubmit", urls[0]);
		templateParameters.put("secureMturkExternalSubmit", urls[1]);
		templateParameters.put("oopsHref", generateOopsHref(runDTO));
		templateParameters.put("markQuestionId", req.getParameter("markQuestionId"));
		// A URL template with "%s" placeholders for the assignment id and data UUID, or null when
		// the URI cannot be built.
		templateParameters.put("s3UrlGeneratorTemplate", getS3UrlGeneratorPath(req));
		return templateParameters;
	}

	/**
	 * Fills the question part of the model and returns the question DTOs to render. The
	 * assignmentId parameter receives completeAssignmentId from the request, whose stored answers
	 * are added when it is non-empty. When a test instruction item applies, only that item's test
	 * question is rendered; otherwise the run's questions are used. Plugins add their data last.
	 */
	private List<QuestionDTO> prepareTemplateData(HttpServletRequest req,
			Question question, String assignmentId,
			Map<String, Object> templateParameters, RunDTO run, boolean isPreview) throws Exception {
		// put previous answers
		if (StringUtils.isNotEmpty(assignmentId)) {
			templateParameters.put("assignmentAnswers",
					externalService.getAssignmentAnswers(assignmentId));
		}
		templateParameters.put("question", question);
		if (run.isQualification()) {
			templateParameters
					.put("qualificationInstruction", question.getQualificationInstruction());
		}

		// Restricted countries are computed only when the run has a license; without one the
		// template gets an empty set and no "license" entry.
		if (run.getLicense() != null) {
			Set<String> countries = getRestrictedCountries(question, run.getCrowd());
			templateParameters.put("restrictedCountries", countries);
			templateParameters.put("license", run.getLicense());
		} else {
			templateParameters.put("restrictedCountries", new HashSet<String>());
		}

		templateParameters.put("bonusTitle",
				run.getBonusStrategy() != null ? run.getBonusStrategy().getTitle() : "");
		templateParameters.put("subject",
				run.getSubject() != null ? run.getSubject() : "");

		// Request attributes describing a failed test instruction; each is null when not set, and
		// a non-null failedTestId is what switches the page to re-showing the worker's submitted
		// answers.
		Object testDataId = req.getAttribute("failedTestId");
		Object failedTestObj = req.getAttribute("failedTest");
		Object failedTestCountObj = req.getAttribute("failedTestCount");
		@SuppressWarnings("unchecked")
		Map<String, AnswerCompareStatistics> testDataValues =
				(Map<String, AnswerCompareStatistics>) req.getAttribute("failedTestData");
		String workerId = req.getParameter("workerId");

		List<InstructionItem> instructionItems = new ArrayList<>();
		List<FAQItem> faqItems = new ArrayList<>();

		// With a worker id the instructions are personalised: items passing
		// NOT_REQUIRED_OR_REQUIRED_READ are sorted by the service comparator, and only the first
		// item passing REQUIRED_UNREAD is appended after them, so at most one such item is listed.
		if (workerId != null) {
			instructionItems = workerDisplayedItemService.getInstructions(
					question, workerId);
			List<InstructionItem> instructionItemsSort = new ArrayList<>();
			List<InstructionItem> instructionsNotReqReqRead = instructionItems.stream()
					.filter(WorkerDisplayedItemService.NOT_REQUIRED_OR_REQUIRED_READ)
					.sorted(WorkerDisplayedItemService.NOT_REQ_REQ_READ_REQ_UNREAD)
					.collect(Collectors.toList());
			instructionItemsSort.addAll(instructionsNotReqReqRead);
			InstructionItem unreadInstructionItem =
					FluentIterable.from(instructionItems)
							.firstMatch(WorkerDisplayedItemService.REQUIRED_UNREAD::test).orNull();
			if (unreadInstructionItem != null) {
				instructionItemsSort.add(unreadInstructionItem);
			}

			templateParameters.put("instructionsList", instructionItemsSort);
			faqItems = workerDisplayedItemService.getFAQItems(question, workerId);
			templateParameters.put("faqItemsList", question.getFaqItems());

			// The unread flags are computed on the full personalised lists, not on the reordered
			// instruction list.
			boolean hasUnreadInstructions = FluentIterable.from(instructionItems)
					.anyMatch(WorkerDisplayedItemService.UNREAD::test);
			templateParameters.put("hasUnreadInstructions", hasUnreadInstructions);
			boolean hasUnreadFaqItems = FluentIterable.from(faqItems)
					.anyMatch(WorkerDisplayedItemService.UNREAD_FAQ_ITEMS::test);
			templateParameters.put("hasUnreadFAQItems", hasUnreadFaqItems);
		} else {
			for (InstructionItem instructionItem : question.getInstructionItems()) {
				if (!instructionItem.getRequired()) {
					instructionItem.setRead(false);
					instructionItems.add(instructionItem);
				}
			}
			templateParameters.put("instructionsList", instructionItems);
			for (FAQItem faqItem : question.getFaqItems()) {
				faqItem.setRead(false);
				faqItems.add(faqItem);
			}
			templateParameters.put("faqItemsList", question.getFaqItems());
			templateParameters.put("hasUnreadInstructions", false);
			templateParameters.put("hasUnreadFAQItems", false);
		}

		templateParameters.put("answersTitleMap",
				AnswerUtils.createAnswerMap(question.getAnswers()));
		if (failedTestObj != null) {
			templateParameters.put("failedTest", failedTestObj);
		}
		// Picks the instruction item whose test question replaces the run's questions: the failed
		// test item when failedTestId is set, otherwise the first REQUIRED_UNREAD item of the
		// personalised list.
		InstructionItem item = getInstructionItem(question, templateParameters,
				testDataId, failedTestCountObj, testDataValues,
				instructionItems);
		List<QuestionDTO> questionTemplateData;
		if (item != null) {
			questionTemplateData =
					Lists.newArrayList(nativeContentConverter.getTestQuestion(item));
			templateParameters.put("testData", item);
		} else {
			questionTemplateData = nativeContentConverter.getQuestions(null, run, null);
		}

		if (questionTemplateData != null) {
			nativeContentConverter.addAnswers(questionTemplateData, question);
			for (QuestionDTO questionDTO : questionTemplateData) {
				List<AnswerDTO> answers = questionDTO.getAnswers();
				// Each answer's form input suffix is rebuilt as the page names it: "_skipCheck"
				// for answers not used in adjudication, "_toCheck" otherwise, with "_tagged" in
				// front for information extraction answers. For example an IE answer used in
				// adjudication gets "_tagged_toCheck".
				for (AnswerDTO answerDTO : answers) {
					String suffix = answerDTO.getDoNotUseInAdjudication() ?
							"_skipCheck" : "_toCheck";
					if (AnswerTypeEnum.INFO_EXTRACTION.toString().equals(answerDTO.getType())) {
						suffix = "_tagged" + suffix;
						if (item != null) {
							// Test questions of information extraction answers are rendered
							// without the IE source URL.
							answerDTO.setIeUrlSource(null);
						}
					}
					// When a failed test is re-shown, the worker's previous input is restored from
					// the request parameter "<identifier>_<code><suffix>", such as
					// "Q1_price_toCheck". Several values are joined with "|", so ["a", "b"]
					// becomes "a|b", and a missing parameter gives "".
					if (testDataId != null) {
						String[] parameters =
								req.getParameterValues(questionDTO.getIdentifier() +
										"_" + answerDTO.getCode() + suffix);
						String parameter = "";
						if (parameters != null) {
							if (parameters.length > 1) {
								parameter = StringUtils.join(parameters, "|");
							} else {
								parameter = parameters[0];
							}
						}
						answerDTO.setDefaultValue(parameter);
					}
				}
			}

			templateParameters.put("questions", questionTemplateData);
			// methods
			templateParameters.putAll(MethodFactory.newInstance(templateParameters).getMethods());

			// Preview defaults are set after the request-based defaults above, so on a preview the
			// majority answers of the hit replace them.
			if (isPreview) {
				// set default values for entire question DTO
				setDefaultValuesForPreview(run, questionTemplateData);
			}
		}

		// Extendable data
		for (ITaskRenderPlugin plugin : taskRenderPlugins) {
			plugin.addTemplateData(templateParameters);
		}

		return questionTemplateData;
	}

	/**
	 * Returns the test instruction item to render, or null. A failedTestId attribute is parsed
	 * with Long.valueOf, so a non-numeric value throws and doPost shows the error page. For
	 * example failedTestCount 2 with test data {"price": statistics whose result is false} adds
	 * "failedTestCount" 2, "testDataValues" {"price": false} and "testDataValuesStatistics"
	 * {"price": its JSON}; with a count of 1 only the count is added.
	 */
	private InstructionItem getInstructionItem(Question question,
			Map<String, Object> parameters, Object testDataId,
			Object failedTestCountObj,
			Map<String, AnswerCompareStatistics> testDataValues,
			List<InstructionItem> instructionItems) {
		InstructionItem item = null;
		if (testDataId != null) {
			item = question.getInstructionItem(Long.valueOf(testDataId.toString()));
			if (failedTestCountObj != null) {
				Integer failedTestCount = Integer.valueOf(failedTestCountObj.toString());
				parameters.put("failedTestCount", failedTestCount);
				if (failedTestCount > 1) {
					Map<String, Boolean> testDataBooleans = new HashMap<>();
					Map<String, String> testDataValuesJson = new HashMap<>();
					if (testDataValues != null) {
						for (Map.Entry<String, AnswerCompareStatistics> entry : testDataValues
								.entrySet()) {
							testDataBooleans.put(entry.getKey(), entry.getValue()
									.isResult());
							testDataValuesJson.put(entry.getKey(), entry.getValue()
									.toGson());
						}
					}
					parameters.put("testDataValues", testDataBooleans);
					parameters.put("testDataValuesStatistics", testDataValuesJson);
				}
			}
		} else if (CollectionUtils.isNotEmpty(instructionItems)) {
			item = instructionItems.stream()
					.filter(WorkerDisplayedItemService.REQUIRED_UNREAD::test)
					.findFirst().orElse(null);
		}
		return item;
	}

	/**
	 * This method is used only for record preview mode. For each question DTO the
	 * default values of its answers are set from the majority answers of the hit.
	 *
	 * @param run                  {@link RunDTO} for render.
	 * @param questionTemplateData list of {@link QuestionDTO}.
	 */
	private void setDefaultValuesForPreview(RunDTO run,
			List<QuestionDTO> questionTemplateData) {
		// The majority answers are keyed first by question identifier, then by answer code;
		// questions without an entry keep their current defaults.
		Map<String, Map<String, String>> majorityAnswers =
				hitService.getMajorityAnswerMap(run.getHitId());
		if (MapUtils.isNotEmpty(majorityAnswers)) {
			for (QuestionDTO questionDTO : questionTemplateData) {
				String identifier = questionDTO.getIdentifier();
				Map<String, String> answerMap = majorityAnswers.get(identifier);
				if (MapUtils.isEmpty(answerMap)) {
					continue;
				}
				for (AnswerDTO answer : questionDTO.getAnswers()) {
					updateDefaultValueForAnswer(answerMap, answer);
				}
			}
		}
	}

	/**
	 * Walks the answer tree depth first; an answer whose code is missing from the map gets a null
	 * default, replacing any value set earlier. For example with {"price": "10"}, the answer
	 * "price" gets "10" and a child "currency" gets null.
	 */
	private void updateDefaultValueForAnswer(Map<String, String> answerMap,
			AnswerDTO answer) {
		String code = answer.getCode();
		String value = answerMap.get(code);
		answer.setDefaultValue(value);
		for (AnswerDTO childAnswer : answer.getChildAnswers()) {
			updateDefaultValueForAnswer(answerMap, childAnswer);
		}
	}

	/**
	 * Retrieves restricted countries from given {@link Question} for given {@link Crowd}.
	 * <p>
	 * If no {@link Crowd} is given, then no restricted countries are retrieved.
	 *
	 * @param question {@link Question}.
	 * @param crowd    {@link Crowd}.
	 * @return Set of restricted countries.
	 */
	private Set<String> getRestrictedCountries(Question question, Crowd crowd) {
		Set<String> countries;
		boolean previewMode = crowd == null;
		if (previewMode) {
			countries = Collections.emptySet();
		} else {
			countries = question.getRestrictedCountriesForCrowd(crowd);
		}
		return countries;
	}

	/**
	 * All four training keys are always put, so templates can test them; they stay null and
	 * "completed" stays false unless the assignment exists and its status is SUBMITTED. The
	 * question is reloaded with its dependencies because the message and result builders resolve
	 * answers, answer types and splitters from it.
	 */
	private void prepareTrainingData(Map<String, Object> templateParameters,
			String assignmentId, List<QuestionDTO> questionTemplateData,
			Question question) {
		Map<String, Object> trainingData = null;
		Map<String, Boolean> trainingResults = null;
		Map<String, Map<String, Map<String, String>>> trainingMessages = null;
		boolean hitCompletedParam = false;

		Question questionWithDependencies = questionService
				.getByIdWithDependencies(question.getId());

		AwsHitAssignment assignment = taskAssignmentService.getByAssignmentId(
				assignmentId, "awsHitAssignmentAnswers");
		if (assignment != null) {
			boolean trainingCompleted = assignment.getStatus() == AwsHitAssignmentProcessingStatus.SUBMITTED;
			if (trainingCompleted) {
				hitCompletedParam = true;
				trainingMessages = prepareTrainingMessages(questionTemplateData,
						assignment, questionWithDependencies);
				trainingData = extractTrainingDataFromAssignmentAnswers(assignmentId);
				trainingResults = extractTrainingResultsFormAssignmentAnswers(
						assignment, questionWithDependencies);
			}
		}
		templateParameters.put("trainingData", trainingData);
		templateParameters.put("trainingMessages", trainingMessages);
		templateParameters.put("trainingResults", trainingResults);
		templateParameters.put("completed", hitCompletedParam);
	}

	/**
	 * Builds the "ieDefaultTrainingAnswers" entry, which is always put even when the question has
	 * no information extraction answer. The first answer that either is INFO_EXTRACTION or has an
	 * INFO_EXTRACTION root decides the top answer, which is always the IE answer itself. For a
	 * submitted assignment the stored answers are compared with the gold values of each question
	 * DTO; otherwise defaults come from the request or the answer definitions.
	 */
	private void prepareIEDefaultAndTrainingData(HttpServletRequest req,
			String assignmentId, Long questionId,
			Map<String, Object> templateParameters,
			Map<String, IAnswerComparator> comparators,
			List<QuestionDTO> questionTemplateData, RunDTO runDTO) {
		boolean isQualificationTraining = runDTO.isQualificationTraining();
		Question questionWithDependencies = questionService
				.getByIdWithDependencies(questionId);
		AwsHitAssignment assignment = taskAssignmentService.getByAssignmentId(assignmentId,
				"awsHitAssignmentAnswers");

		boolean informationExtractionAnswer = false;
		List<Answer> defaultAnswers = questionWithDependencies.getAnswers();
		Answer topAnswer = null;
		for (Answer answer : defaultAnswers) {
			if (AnswerTypeEnum.INFO_EXTRACTION == answer.getType()) {
				informationExtractionAnswer = true;
				topAnswer = AnswerUtils.getAnswer(answer.getAnswerCode(),
						questionWithDependencies);
				break;
			} else if (AnswerTypeEnum.INFO_EXTRACTION ==
						answer.getRootAnswer().getType()) {
				informationExtractionAnswer = true;
				topAnswer = AnswerUtils.getAnswer(
						answer.getRootAnswer().getAnswerCode(),
						questionWithDependencies);
				break;
			}
		}
		InformationExtractionData ieData = new InformationExtractionData();
		// The "testData" entry put by prepareTemplateData tells whether a test instruction is on
		// the page; its parameters are then rebuilt from the request as plain values.
		boolean isTestInstruction = templateParameters.get("testData") != null;
		ieData.setTestInstruction(isTestInstruction);
		if (isTestInstruction) {
			ieData.setTestInstructionParams(getTestInstructionParams(req,
					questionWithDependencies));
		}

		if (informationExtractionAnswer) {
			boolean taskCompleted = assignment != null
					&& assignment.getStatus() == AwsHitAssignmentProcessingStatus.SUBMITTED;
			ieData.setTraining(isQualificationTraining);
			ieData.setTaskCompeted(taskCompleted);

			Map<String, Object> answersMap = new LinkedHashMap<>();
			List<AwsHitAssignmentAnswer> assignmentAnswers =
					taskCompleted ? assignment.getAwsHitAssignmentAnswers() :
							new ArrayList<>();
			// Stored answers are indexed by answer code, with price currency inputs under
			// "<code>_currency", which is the key the PRICE branch of convertAnswerToJsonMap looks
			// up.
			Map<String, AwsHitAssignmentAnswer> assignmentAnswersMap =
					getAnswersMap(assignmentAnswers, questionWithDependencies);
			for (QuestionDTO questionDTO : questionTemplateData) {
				Map<String, String> questionData = questionDTO.getData();
				if (taskCompleted) {
					answersMap.putAll(convertAnswerToJsonMap(topAnswer, assignmentAnswersMap,
							comparators, questionWithDependencies, questionData));
				} else {
					answersMap.putAll(convertAnswerToJsonMap(req, topAnswer, templateParameters));
				}
				ieData.addAnswers(answersMap);
			}
			templateParameters.put("showSuggestedTags", runDTO.getShowSuggestedTags());

		}
		templateParameters.put("ieDefaultTrainingAnswers", ieData.getData());
	}

	/**
	 * Adds "gridDefaultTrainingAnswers" only when the question has a GRID answer and the
	 * assignment is submitted; otherwise the key is absent. The GRID answer is reloaded with its
	 * child answers because the tab builder iterates them.
	 */
	private void prepareGridTrainingData(String assignmentId, Long questionId,
			Map<String, Object> templateParameters,
			Map<String, IAnswerComparator> comparators,
			List<QuestionDTO> questionTemplateData) {
		Question questionWithDependencies = questionService
				.getByIdWithDependencies(questionId);
		Answer answer = questionWithDependencies.getFirstAnswerByAnswerType(AnswerTypeEnum.GRID);
		if (answer != null) {
			AwsHitAssignment assignment = taskAssignmentService.getByAssignmentId(assignmentId,
					"awsHitAssignmentAnswers");
			boolean taskCompleted = assignment != null
					&& assignment.getStatus() == AwsHitAssignmentProcessingStatus.SUBMITTED;
			if (taskCompleted) {
				Map<String, Object> data = new LinkedHashMap<>();
				answer = answerService.getByIdEager(answer.getId(), "childAnswers");
				List<AwsHitAssignmentAnswer> assignmentAnswers = assignment.getAwsHitAssignmentAnswers();
				Map<String, AwsHitAssignmentAnswer> assignmentAnswersMap =
						getAnswersMap(assignmentAnswers, questionWithDependencies);
				for (QuestionDTO questionDTO : questionTemplateData) {
					Map<String, Object> answersMap = getGroupAnswerDetails(answer, assignmentAnswersMap,
							questionWithDependencies,
							questionDTO.getData(), comparators);
					data.putAll(answersMap);
				}

				templateParameters.put("gridDefaultTrainingAnswers", data);
			}
		}
	}

	/**
	 * Recomputes the test instruction for the IE data in a separate map of plain values instead of
	 * the InstructionItem object. Without a worker id, non-required instructions are marked unread
	 * as in prepareTemplateData, and the item map uses the input data map without gold values.
	 */
	private Map<String, Object> getTestInstructionParams(HttpServletRequest req, Question question) {
		Map<String, Object> parameters = new LinkedHashMap<>();

		Object testDataId = req.getAttribute("failedTestId");
		Object failedTestObj = req.getAttribute("failedTest");
		Object failedTestCountObj = req.getAttribute("failedTestCount");
		@SuppressWarnings("unchecked") Map<String, AnswerCompareStatistics> testDataValues =
				(Map<String, AnswerCompareStatistics>) req.getAttribute("failedTestData");
		String workerId = req.getParameter("workerId");
		List<InstructionItem> instructionItems = null;
		if (workerId != null) {
			instructionItems = workerDisplayedItemService.getInstructions(
					question, workerId);
		} else {
			instructionItems = new ArrayList<>();
			for (InstructionItem instructionItem : question.getInstructionItems()) {
				if (!instructionItem.getRequired()) {
					instructionItem.setRead(false);
					instructionItems.add(instructionItem);
				}
			}
		}
		if (failedTestObj != null) {
			parameters.put("failedTest", failedTestObj);
		}
		InstructionItem item = getInstructionItem(question, parameters, testDataId,
				failedTestCountObj, testDataValues, instructionItems);
		if (item != null) {
			Map<String, Object> itemMap = new LinkedHashMap<>();
			itemMap.put("name", item.getName());
			itemMap.put("action", item.getAction());
			itemMap.put("description", item.getDescription());
			itemMap.put("inputDataMap", item.getInputDataMapWithoutGold());
			itemMap.put("required", item.getRequired());
			itemMap.put("sequenceNumber", item.getSequenceNumber());
			itemMap.put("testCondition", item.getTestCondition());
			parameters.put("testData", itemMap);
		}
		return parameters;
	}

	/**
	 * Builds default IE answers for a page that is not being validated, so every
	 * "isCorrectAnswerIe" is false. For example an IE answer "ie" with one child "price" gives
	 * {"informationExtractionAnswer": {"defaultValue": ..., "isCorrectAnswerIe": false, "price":
	 * {"defaultValue": ..., "isCorrectAnswerIe": false}}}. The answer is reloaded with its
	 * children so the recursion can walk them.
	 */
	private Map<String, Object> convertAnswerToJsonMap(HttpServletRequest req,
			Answer currentAnswer, Map<String, Object> templateParameters) {
		Map<String, Object> json = new LinkedHashMap<>();
		Answer answer = answerService.getByIdEager(currentAnswer.getId(), "childAnswers");
		Map<String, Object> answerDetails;
		switch (answer.getType()) {
			case GROUP:
				// getInstructionItem stores the failed test count as an Integer, so its presence
				// marks a failed test being re-shown and the group's tabs are rebuilt from the
				// worker's submitted JSON.
				Integer failCount = (Integer) templateParameters.get("failedTestCount");

				if (failCount != null) {
					answerDetails = getGroupAnswerDetailsFailedTest(req,
							templateParameters, answer);
				} else {
					answerDetails = getGroupAnswerDetails(req, templateParameters,
							answer);
				}

				if (MapUtils.isNotEmpty(answerDetails)) {
					json.put(ANSWER_JSON_PARAMETER_GROUP, answerDetails);
				}
				break;
			case INFO_EXTRACTION:
				Map<String, Object> ieAnswer = getAnswerDetails(req, templateParameters,
						answer);

				for (Answer childAnswer : answer.getChildAnswers()) {
					Map<String, Object> ieAnswers = convertAnswerToJsonMap(req,
							childAnswer, templateParameters);
					ieAnswer.putAll(ieAnswers);
				}
				json.put(ANSWER_JSON_PARAMETER_INFORMATION_EXTRACTION_ANSWER, ieAnswer);
				break;
			default:
				answerDetails = getAnswerDetails(req, templateParameters, answer);
				if (MapUtils.isNotEmpty(answerDetails)) {
					json.put(answer.getAnswerCode(), answerDetails);
				}
				break;
		}
		return json;
	}

	/*
		Get IE Training answers for VALIDATION
	 */
	private Map<String, Object> convertAnswerToJsonMap(Answer currentAnswer,
			Map<String, AwsHitAssignmentAnswer> assignmentAnswersMap,
			Map<String, IAnswerComparator> comparators,
			Question questionWithDependencies,
			Map<String, String> questionData) {

		Map<String, Object> json = new LinkedHashMap<>();
		// Compares stored worker answers with gold values for the IE training view; GROUP,
		// INFO_EXTRACTION and the other types are nested exactly as in the default overload, and
		// PRICE answers get their own merge.
		Answer answer = answerService.getByIdEager(currentAnswer.getId(), "childAnswers");
		AwsHitAssignmentAnswer assignmentAnswer = assignmentAnswersMap.get(answer.getAnswerCode());
		Map<String, Object> answerDetails;
		switch (answer.getType()) {
			case GROUP:
				answerDetails = getGroupAnswerDetails(answer, assignmentAnswersMap,
						questionWithDependencies, questionData, comparators);

				if (MapUtils.isNotEmpty(answerDetails)) {
					json.put(ANSWER_JSON_PARAMETER_GROUP, answerDetails);
				}
				break;
			case INFO_EXTRACTION:
				Map<String, Object> ieAnswer = getAnswerDetails(answer, assignmentAnswer,
						questionWithDependencies, questionData);

				for (Answer childAnswer : answer.getChildAnswers()) {
					Map<String, Object> ieAnswers = convertAnswerToJsonMap(childAnswer,
							assignmentAnswersMap, comparators, questionWithDependencies, questionData);
					ieAnswer.putAll(ieAnswers);
				}
				json.put(ANSWER_JSON_PARAMETER_INFORMATION_EXTRACTION_ANSWER, ieAnswer);
				break;
			case PRICE:
				// Price and currency values are joined with "|"
				String answerCode = answer.getAnswerCode();
				// A single-value price merges the price and currency details. For example price
				// details with message "Check price", default "10", gold "10" and currency details
				// with message "", default "USD", gold "EUR" give message "Check price",
				// defaultValue "10|USD", originalGoldAnswer "10|EUR", and isCorrectAnswerIe true
				// only when both parts were correct.
				Map<String, Object> answerDetailsResult = new HashMap<>();

				Map<String, Object> answerDetailsPrice = getAnswerDetails(answer,
						assignmentAnswer, questionWithDependencies, questionData);
				if (answer.isMultiValue()) {
					// Add JSON as is
					answerDetailsResult.putAll(answerDetailsPrice);
				} else {
					Map<String, Object> answerDetailsCurrency = getAnswerDetails(answer,
							assignmentAnswersMap.get(answerCode + "_" + "currency"),
							questionWithDependencies, questionData);

					String message = StringUtils.trimToEmpty((String) answerDetailsPrice.get("message"))
							+ " "
							+ StringUtils.trimToEmpty((String) answerDetailsCurrency.get("message"));

					answerDetailsResult.put("message", message.trim());
					answerDetailsResult.put("defaultValue", answerDetailsPrice.get("defaultValue")
							+ "|" + answerDetailsCurrency.get("defaultValue"));
					answerDetailsResult.put("originalGoldAnswer",
							answerDetailsPrice.get("originalGoldAnswer")
							+ "|"
							+ answerDetailsCurrency.get("originalGoldAnswer"));
					answerDetailsResult.put("workerAnswer",
							getPriceAnswerValue("workerAnswer", answerDetailsPrice,
							answerDetailsCurrency));
					answerDetailsResult.put("goldAnswer",
							getPriceAnswerValue("goldAnswer", answerDetailsPrice,
							answerDetailsCurrency));
					answerDetailsResult.put("isCorrectAnswerIe",
							Boolean.valueOf(answerDetailsPrice.get("isCorrectAnswerIe").toString())
									&& Boolean.valueOf(answerDetailsCurrency.get("isCorrectAnswerIe").toString()));
				}

				json.put(answerCode, answerDetailsResult);
				break;
			default:
				answerDetails = getAnswerDetails(answer, assignmentAnswer,
						questionWithDependencies, questionData);
				if (MapUtils.isNotEmpty(answerDetails)) {
					json.put(answer.getAnswerCode(), answerDetails);
				}
				break;
		}

		return json;
	}

	/**
	 * "n/a" in the price value is passed through unchanged; otherwise the price and the currency
	 * are joined with a space and blank parts are dropped. For example "10" and "USD" give "10
	 * USD", "10" and "" give "10", while "" and "USD" give " USD".
	 */
	private Object getPriceAnswerValue(String key, Map<String, Object> answerDetailsPrice,
			Map<String, Object> answerDetailsCurrency) {
		Object result;
		if ("n/a".equals(answerDetailsPrice.get(key))) {
			result = answerDetailsPrice.get(key);
		} else {
			Object priceValue = StringUtils.isBlank((String) answerDetailsPrice.get(key))
					?
					"" : answerDetailsPrice.get(key);
			String currencyValue = StringUtils.isBlank((String) answerDetailsCurrency.get(key))
					?
					"" : " " + answerDetailsCurrency.get(key);
			result = priceValue.toString() + currencyValue.toString();
		}
		return result;
	}

	/**
	 * The gold value comes from "gold_<code>" in the question data; for a PRICE answer whose
	 * stored input name ends with "currency_toCheck", it comes from "gold_<code>_currency"
	 * instead. Correctness uses the stored flag when present, otherwise both values being blank.
	 */
	private Map<String, Object> getAnswerDetails(Answer answer,
			AwsHitAssignmentAnswer assignmentAnswer,
			Question questionWithDependencies, Map<String, String> questionData) {
		String workerAnswerValue = getAssignmentAnswerValue(assignmentAnswer);
		String answerCode = answer.getAnswerCode();
		String goldAnswerValue = getGoldAnswerFromQuestionData(answerCode, questionData);
		AnswerType answerType = AnswerUtils
				.getAnswerType(answer.getAnswerCode(), questionWithDependencies);
		if (assignmentAnswer != null && answerType.getType() == AnswerTypeEnum.PRICE
				&& assignmentAnswer.getFormInputName().endsWith("currency_toCheck")) {
			goldAnswerValue = getGoldAnswerFromQuestionData(
					answerCode + "_" + "currency", questionData);
		}
		return getChildAnswerDetails(answerCode, goldAnswerValue, workerAnswerValue,
				getIsCorrectAnswerTraining(goldAnswerValue,
				assignmentAnswer), questionData, questionWithDependencies, assignmentAnswer);
	}

	/**
	 * For a re-shown failed test the default is the worker's submitted value, read from
	 * "<itemId>_<code>_toCheck" and then "<itemId>_<code>_skipCheck", with "_tagged" before the
	 * suffix for IE answers. For example item 12 and code "price" look up "12_price_toCheck"
	 * first. Only the first value is used; otherwise the answer's own default is returned.
	 */
	private Map<String, Object> getAnswerDetails(HttpServletRequest req,
			Map<String, Object> templateParameters, Answer answer) {
		Map<String, Object> answerMap = new LinkedHashMap<>();
		Integer failCount = (Integer) templateParameters.get("failedTestCount");
		Object defaultValue = null;

		if (failCount != null) {
			InstructionItem item = (InstructionItem) templateParameters.get("testData");
			Map<String, String[]> workerAnswersMap = getWorkerAnswersMap(req.getParameterMap());
			String tagged = "";
			if (AnswerTypeEnum.INFO_EXTRACTION == answer.getType()) {
				tagged = "_tagged";
			}
			String answerNameToCheck = item.getId()
					+ "_" + answer.getAnswerCode() + tagged + "_toCheck";
			String answerNameSkipCheck = item.getId()
					+ "_" + answer.getAnswerCode()
					+ tagged + "_skipCheck";
			Object value = workerAnswersMap.get(answerNameToCheck);
			if (value == null) {
				value = workerAnswersMap.get(answerNameSkipCheck);
			}
			if (value != null) {
				defaultValue = ((Object[]) value)[0];
			}
		} else {
			defaultValue = answer.getDefaultValue();
		}

		answerMap.put("defaultValue", defaultValue);
		answerMap.put("isCorrectAnswerIe", Boolean.FALSE);
		return answerMap;
	}

	/**
	 * Starts from the answer's own details and adds "tabs" and "tabsCount" only when a comparator
	 * for the answer's type has statistics for this answer code and at least one tab results.
	 */
	private Map<String, Object> getGroupAnswerDetails(Answer answer,
			Map<String, AwsHitAssignmentAnswer> assignmentAnswers,
			Question questionWithDependencies, Map<String, String> questionData,
			Map<String, IAnswerComparator> comparators) {
		String answerCode = answer.getAnswerCode();
		AwsHitAssignmentAnswer assignmentAnswer = assignmentAnswers.get(answerCode);
		Map<String, Object> groupAnswerDetails = getAnswerDetails(answer, assignmentAnswer,
				questionWithDependencies, questionData);
		if (MapUtils.isNotEmpty(comparators)) {
			String answerType = answer.getType().toString();
			IAnswerComparator comparator = comparators.get(answerType);
			if (comparator != null) {
				Map<String, AnswerCompareStatistics> statisticsMap =
						comparator.getAnswerCompareStatistics();
				AnswerCompareStatistics rootStatistics = statisticsMap.get(answerCode);
				if (rootStatistics != null) {
					Map<String, Map<String, Object>> groupSubAnswers =
							getGroupTabDetailsMap(answer, assignmentAnswers,
							questionWithDependencies, questionData, assignmentAnswer,
							rootStatistics);
					if (MapUtils.isNotEmpty(groupSubAnswers)) {
						groupAnswerDetails.put("tabsCount", groupSubAnswers.size());
						groupAnswerDetails.put("tabs", groupSubAnswers);
					}
				}
			}
		}
		return groupAnswerDetails;
	}

	/**
	 * Builds one entry per compared tab, keyed by the tab number as a string. Each tab mapping
	 * pairs a gold tab (left) with a worker tab (right); an index past the end of either list
	 * leaves that side empty. For example left 0 and right 1 compare gold tab 0 with worker tab 1;
	 * a child with gold "Bob", worker "" and no statistics is incorrect, while gold "" and worker
	 * "" is correct.
	 */
	private Map<String, Map<String, Object>> getGroupTabDetailsMap(Answer answer,
			Map<String, AwsHitAssignmentAnswer> assignmentAnswers,
			Question questionWithDependencies,
			Map<String, String> questionData,
			AwsHitAssignmentAnswer assignmentAnswer,
			AnswerCompareStatistics rootStatistics) {
		List<Map<String, String>> groupWorkerAnswers = getGroupWorkerAnswers(assignmentAnswer,
				answer);
		List<Answer> childAnswers = answer.getChildAnswers();
		List<Map<String, String>> groupGoldAnswers = getGroupCorrectAnswers(questionData, answer);
		Map<String, Map<String, Object>> groupSubAnswers = new LinkedHashMap<>();
		for (Map.Entry<Integer, AnswerCompareStatisticsTab> statisticsTabEntry :
				rootStatistics.getTabs().entrySet()) {
			AnswerCompareStatisticsTab answerStatisticTab = statisticsTabEntry.getValue();
			Map<String, Object> groupAnswerTab = new LinkedHashMap<>();
			Map<String, String> tabGolds = new LinkedHashMap<>();
			Map<String, String> tabWorker = new LinkedHashMap<>();
			Integer right = answerStatisticTab.getTabCompareMapping().getRight();
			Integer left = answerStatisticTab.getTabCompareMapping().getLeft();

			if (groupGoldAnswers.size() > left) {
				tabGolds.putAll(groupGoldAnswers.get(left));
			}
			if (groupWorkerAnswers.size() > right) {
				tabWorker.putAll(groupWorkerAnswers.get(right));
			}
			for (Answer childAnswer : childAnswers) {
				String childAnswerCode = childAnswer.getAnswerCode();
				AnswerCompareStatistics tabStatistics = answerStatisticTab.get(childAnswerCode);
				String goldAnswer = tabGolds.get(childAnswerCode);
				String workerAnswer = tabWorker.get(childAnswerCode);
				Boolean isGoldAndWorkerEmpty = StringUtils.isBlank(goldAnswer)
						&& StringUtils.isBlank(workerAnswer);
				Boolean isCorrectComparatorResult = tabStatistics == null
						? Boolean.FALSE.booleanValue() : tabStatistics.isResult();
				Boolean isCorrect = isGoldAndWorkerEmpty || isCorrectComparatorResult;

				AwsHitAssignmentAnswer childAssignmentAnswer = assignmentAnswers.get(childAnswerCode);
				Map<String, Object> answerMap = getChildAnswerDetails(childAnswerCode, goldAnswer,
						workerAnswer, isCorrect, questionData, questionWithDependencies,
						childAssignmentAnswer);

				groupAnswerTab.put(childAnswerCode, answerMap);
			}
			groupSubAnswers.put(String.valueOf(statisticsTabEntry.getKey()), groupAnswerTab);

		}
		return groupSubAnswers;
	}

	/**
	 * "defaultValue" keeps the raw worker answer to refill the input, "workerAnswer" and
	 * "goldAnswer" hold the display forms from getCorrectAnswerTraining, and "originalGoldAnswer"
	 * keeps the raw gold value; a null correctness becomes false.
	 */
	private Map<String, Object> getChildAnswerDetails(String childAnswerCode,
			String goldAnswer, String workerAnswer, Boolean isCorrect,
			Map<String, String> questionData, Question questionWithDependencies,
			AwsHitAssignmentAnswer assignmentAnswer) {
		Map<String, Object> answerMap = new LinkedHashMap<>();
		IAnswerSpliter splitter =
				AnswerUtils.getAnswerSpliterByCode(childAnswerCode, questionWithDependencies);
		answerMap.put("isCorrectAnswerIe", isCorrect == null ? Boolean.FALSE : isCorrect);
		answerMap.put("message", getMessageForTraining(childAnswerCode, questionData));
		answerMap.put("defaultValue", workerAnswer);
		answerMap.put("workerAnswer",
				getCorrectAnswerTraining(workerAnswer,
				childAnswerCode, splitter, questionWithDependencies, assignmentAnswer));
		answerMap.put("goldAnswer",
				getCorrectAnswerTraining(goldAnswer,
				childAnswerCode, splitter, questionWithDependencies, assignmentAnswer));
		answerMap.put("originalGoldAnswer", goldAnswer);
		return answerMap;
	}

	/**
	 * Get Group answer details from template parameters. This method is used here for IE-
	 * Group-Default answers. Default means, all group answers are clear, these answers
	 * used where any validation is not required, like JOB-Level instructions, etc.
	 *
	 * @param req                {@link HttpServletRequest}
	 * @param templateParameters Map with key and data.
	 * @param answer             question answer.
	 * @return Map with answer data.
	 */
	private Map<String, Object> getGroupAnswerDetails(HttpServletRequest req,
			Map<String, Object> templateParameters, Answer answer) {
		Map<String, Object> groupAnswerDetails = new LinkedHashMap<>();
		groupAnswerDetails.put("defaultValue", answer.getDefaultValue());
		groupAnswerDetails.put("isCorrectAnswerIe", Boolean.FALSE);
		Map<String, Map<String, Object>> groupSubAnswers = new LinkedHashMap<>();
		Map<String, Object> defaultGroupTab = new LinkedHashMap<>();
		for (Answer childAnswer : answer.getChildAnswers()) {
			Map<String, Object> groupDefaultAnswer = getAnswerDetails(req, templateParameters,
					childAnswer);
			defaultGroupTab.put(childAnswer.getAnswerCode(), groupDefaultAnswer);
		}
		// The single tab "0" is always present, so "tabs" is always set; unlike the other group
		// builders, this one adds no "tabsCount".
		groupSubAnswers.put(String.valueOf(0), defaultGroupTab);

		if (MapUtils.isNotEmpty(groupSubAnswers)) {
			groupAnswerDetails.put("tabs", groupSubAnswers);
		}
		return groupAnswerDetails;
	}

	/**
	 * Get Group answer details for a failed test instruction. The worker answer is taken
	 * from the request and its JSON value is split into tabs.
	 *
	 * @param req                Current {@link HttpServletRequest}.
	 * @param templateParameters Map with key answer data.
	 * @param answer             current question answer.
	 * @return Map with answer details.
	 */
	private Map<String, Object> getGroupAnswerDetailsFailedTest(HttpServletRequest req,
			Map<String, Object> templateParameters, Answer answer) {
		Map<String, Object> groupAnswerDetails = new LinkedHashMap<>();
		String defaultValue = getWorkerAnswerFromRequest(req, templateParameters, answer);

		groupAnswerDetails.put("defaultValue", defaultValue);
		groupAnswerDetails.put("isCorrectAnswerIe", Boolean.FALSE);

		// The tab count is the number of tab objects in the worker's submitted JSON for this
		// group.
		Map<String, Map<String, Object>> groupSubAnswers =
				convertGroupJsonToWorkerAnswersMap(answer, defaultValue);
		if (MapUtils.isNotEmpty(groupSubAnswers)) {
			groupAnswerDetails.put("tabsCount", groupSubAnswers.size());
			groupAnswerDetails.put("tabs", groupSubAnswers);
		}
		return groupAnswerDetails;
	}

	/**
	 * Looks only at "<itemId>_<code>_toCheck", without the "_skipCheck" fallback or "_tagged" part
	 * used for single answers; only the first value is used, and null is returned when the
	 * parameter is absent.
	 */
	private String getWorkerAnswerFromRequest(HttpServletRequest req,
			Map<String, Object> templateParameters, Answer answer) {
		Map<String, String[]> workerAnswersMap =
				getWorkerAnswersMap(req.getParameterMap());
		InstructionItem item =
				(InstructionItem) templateParameters.get("testData");
		String answerName = item.getId() +
				"_" + answer.getAnswerCode() + "_toCheck";
		String[] workerAnswer = workerAnswersMap.get(answerName);
		return workerAnswer == null ? null : workerAnswer[0];
	}

	/**
	 * Expects JSON keyed by the group code with one object per tab. For example {"grp": [{"name":
	 * "Bob"}, {"name": "Ann"}]} becomes {"0": {"name": {"defaultValue": "Bob",
	 * "isCorrectAnswerIe": false}}, "1": {"name": {"defaultValue": "Ann", ...}}}. A null default
	 * gives an empty map.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>>
	convertGroupJsonToWorkerAnswersMap(Answer answer, String defaultValue) {
		Map<String, Map<String, Object>> groupSubAnswers = new LinkedHashMap<>();
		if (defaultValue != null) {
			Map<String, Object> groupCodeAnswers =
					GsonUtils.GSON.fromJson(defaultValue, GsonUtils.TYPE_MAP_STRING_OBJECT);
			List<Map<String, String>> tabAnswersList =
					(List<Map<String, String>>) groupCodeAnswers.get(answer.getAnswerCode());

			int tabNumber = 0;
			for (Map<String, String> tabAnswers : tabAnswersList) {
				Map<String, Object> defaultGroupTab = new LinkedHashMap<>();

				for (Map.Entry<String, String> answerItem : tabAnswers.entrySet()) {
					Map<String, Object> answerMap = new HashMap<>();
					answerMap.put("defaultValue", answerItem.getValue());
					answerMap.put("isCorrectAnswerIe", false);
					defaultGroupTab.put(answerItem.getKey(), answerMap);
				}

				groupSubAnswers.put(String.valueOf(tabNumber), defaultGroupTab);
				tabNumber++;
			}
		}
		return groupSubAnswers;
	}

	/**
	 * Keeps only stored answers that are to be checked or whose input name ends with "_skipCheck",
	 * and only when the answer code resolves to an answer type. A PRICE answer whose input name
	 * ends with "currency_toCheck" is stored under "<code>_currency"; when two answers share a key
	 * the later one wins.
	 */
	private Map<String, AwsHitAssignmentAnswer> getAnswersMap(
			List<AwsHitAssignmentAnswer> answersList, Question question) {
		Map<String, AwsHitAssignmentAnswer> answersMap = new LinkedHashMap<>();
		for (AwsHitAssignmentAnswer answer : answersList) {
			String formInputName = answer.getFormInputName();
			boolean isValueAnswer = answer.isToCheckAnswer()
					|| formInputName.endsWith("_skipCheck");
			if (isValueAnswer) {
				String answerCode = answer.getAnswerCode();
				AnswerType answerType = AnswerUtils.getAnswerType(answerCode, question);
				if (answerType != null) {
					if (answerType.getType() == AnswerTypeEnum.PRICE
							&& answer.getFormInputName().endsWith("currency_toCheck")) {
						answersMap.put(answerCode + "_" + "currency",
								answer);
					} else {
						answersMap.put(answerCode, answer);
					}
				}
			}
		}
		return answersMap;
	}

	/**
	 * For example code "price" reads "gold_price_message"; a missing message becomes "" rather
	 * than null.
	 */
	private String getMessageForTraining(String answerCode, Map<String, String> questionData) {
		String goldMessageKey = "gold_" + answerCode + "_message";
		return StringUtils.trimToEmpty(questionData.get(goldMessageKey));
	}

	/**
	 * Returns null when the question data has no "gold_<code>" entry.
	 */
	private String getGoldAnswerFromQuestionData(String answerCode,
			Map<String, String> questionData) {
		String goldKey = "gold_" + answerCode;
		return questionData.get(goldKey);
	}

	/**
	 * Formats an answer for display. Blank or single-value answers are returned unchanged; a PRICE
	 * answer inside a GROUP is always treated as multi-value. A conditional stored answer gets its
	 * operators replaced by words; otherwise the value is split by the splitter and joined with "
	 * and ", and any separator left is turned into a space. Correlated fields then turn "::" into
	 * " with ", so "color::red" becomes "color with red".
	 */
	private Serializable getCorrectAnswerTraining(String correctAnswer,
			String answerCode, IAnswerSpliter spliter, Question question,
			AwsHitAssignmentAnswer trainingAnswer) {
		boolean multiValue = AnswerUtils.isMultiValue(question, answerCode);
		Answer answer = AnswerUtils.getAnswer(answerCode, question);
		AnswerTypeEnum answerTypeEnum = answer.getType();
		if (answer.getParentAnswer() != null) {
			AnswerTypeEnum parentType = answer.getParentAnswer().getType();
			if (AnswerTypeEnum.PRICE == answerTypeEnum && AnswerTypeEnum.GROUP == parentType) {
				multiValue = true;
			}
		}
		if (StringUtils.isNotBlank(correctAnswer) && multiValue) {
			String multiValueSeparator = AnswerUtils.getMultivalueDelimeter(question, answerCode);
			if (trainingAnswer != null && trainingAnswer.isConditionalTrue()) {
				correctAnswer = getReplacedCorrectAnswer(correctAnswer, trainingAnswer);
			} else {
				String[] correctAnswerArray = AnswerUtils
						.splitAnswer(spliter, correctAnswer, multiValueSeparator);

				correctAnswer = StringUtils.join(correctAnswerArray, " and ");
				correctAnswer = correctAnswer.replace(multiValueSeparator, " ");
			}
			if (AnswerUtils.isCorrelatedFieldsAnswer(question, answerCode)) {
				String fieldDelimeter = "::";
				correctAnswer = correctAnswer.replace(fieldDelimeter, " with ");
			}
		}
		return correctAnswer;
	}

	/**
	 * Replaces the stored answer's conjunction and disjunction operators with words; for example
	 * with operators "+" and "/", "a+b/c" becomes "a and b or c".
	 */
	private String getReplacedCorrectAnswer(String correctAnswer,
			AwsHitAssignmentAnswer trainingAnswer) {
		AwsHitAssignmentAnswer.ConditionalData conditionalData =
				trainingAnswer.getConditionalData();
		String conjunctionOperator = conditionalData.getConjunctionOperator();
		String disjunctionOperator = conditionalData.getDisjunctionOperator();
		correctAnswer = correctAnswer.replace(conjunctionOperator, " and ");
		correctAnswer = correctAnswer.replace(disjunctionOperator, " or ");
		return correctAnswer;
	}

	/**
	 * Reads the stored worker value as JSON of the form {"<code>": [tab, tab, ...]}; for types
	 * outside JSON_BASED_ANSWER_TYPE, a blank value or JSON without the code, the list is empty.
	 */
	private List<Map<String, String>> getGroupWorkerAnswers(
			AwsHitAssignmentAnswer assignmentAnswer, Answer answer) {
		String workerAnswersString = getAssignmentAnswerValue(assignmentAnswer);
		String answerCode = answer.getAnswerCode();
		AnswerTypeEnum answerType = answer.getType();
		List<Map<String, String>> result = new ArrayList<>();

		if (AnswerTypeEnum.JSON_BASED_ANSWER_TYPE.contains(answerType)
				&& StringUtils.isNotBlank(workerAnswersString)) {
			Map<String, List<Map<String, String>>> groupAnswerMap =
					GsonUtils.GSON.fromJson(workerAnswersString, GsonUtils.TYPE_MAP_STRING_LIST_MAP_STRING);
			if (MapUtils.isNotEmpty(groupAnswerMap) && groupAnswerMap.containsKey(answerCode)) {
				result.addAll(groupAnswerMap.get(answerCode));
			}
		}
		return result;
	}

	/**
	 * Same parsing as getGroupWorkerAnswers, applied to the gold value stored under "gold_<code>"
	 * in the question data.
	 */
	private List<Map<String, String>> getGroupCorrectAnswers(Map<String, String> questionData,
			Answer answer) {
		List<Map<String, String>> result = new ArrayList<>();
		String answerCode = answer.getAnswerCode();
		AnswerTypeEnum answerType = answer.getType();
		String goldKey = "gold_" + answerCode;
		String correctAnswer = questionData.get(goldKey);

		if (AnswerTypeEnum.JSON_BASED_ANSWER_TYPE.contains(answerType)
				&& StringUtils.isNotBlank(correctAnswer)) {
			Map<String, List<Map<String, String>>> groupAnswerMap =
					GsonUtils.GSON.fromJson(correctAnswer, GsonUtils.TYPE_MAP_STRING_LIST_MAP_STRING);
			if (MapUtils.isNotEmpty(groupAnswerMap) && groupAnswerMap.containsKey(answerCode)) {
				result.addAll(groupAnswerMap.get(answerCode));
			}
		}
		return result;
	}

	/**
	 * A missing stored answer reads as "", so the blank checks treat it like an empty answer.
	 */
	private String getAssignmentAnswerValue(AwsHitAssignmentAnswer trainingAnswer) {
		return trainingAnswer != null ? trainingAnswer.getFormInputValue() : "";
	}

	/**
	 * The stored correctness flag wins when present. Otherwise the answer counts as correct only
	 * when both worker and gold values are blank: no stored answer with gold null gives true, and
	 * with gold "x" gives false.
	 */
	private Boolean getIsCorrectAnswerTraining(String goldAnswerValue,
			AwsHitAssignmentAnswer workerAnswer) {
		String workerAnswerValue = getAssignmentAnswerValue(workerAnswer);
		Boolean isWorkerAndGoldBlank = StringUtils.isBlank(workerAnswerValue)
				&& StringUtils.isBlank(goldAnswerValue);
		return workerAnswer != null && workerAnswer.getCorrect() != null
				? workerAnswer.getCorrect() : isWorkerAndGoldBlank;
	}

	/**
	 * Builds, per question identifier, a map from lower-cased answer code to message data with the
	 * original answer, the gold message, the display answer and the display gold answer. Only
	 * stored answers whose identifier matches the question are used, and only to-check or
	 * "_tagged_skipCheck" inputs keep their value; others show "". Multi-value answers are
	 * formatted like getCorrectAnswerTraining.
	 */
	private Map<String, Map<String, Map<String, String>>> prepareTrainingMessages(
			List<QuestionDTO> questionTemplateData, AwsHitAssignment assignment,
			Question question) {
		Map<String, Map<String, Map<String, String>>> result = new HashMap<>();
		if (questionTemplateData != null) {
			List<AwsHitAssignmentAnswer> trainingAnswers =
					fetchTrainingAnswers(assignment, question);
			for (QuestionDTO questionDTO : questionTemplateData) {
				String identifier = questionDTO.getIdentifier();
				Map<String, String> questionData = questionDTO.getData();
				Map<String, Map<String, String>> answersMap = new HashMap<>();
				for (AwsHitAssignmentAnswer trainingAnswer : trainingAnswers) {
					if (!identifier.equals(trainingAnswer.getIdentifier())) {
						continue;
					}
					String formInputName = trainingAnswer.getFormInputName();
					String answer = "";
					if (trainingAnswer.isToCheckAnswer()
							|| trainingAnswer.getFormInputName().endsWith("_tagged_skipCheck")) {
						answer = trainingAnswer.getFormInputValue();
					}
					Map<String, String> messageData = new HashMap<>();
					messageData.put("originalAnswer", answer);
					String answerCode = AnswerUtils.extractAnswerCode(formInputName).toLowerCase();
					IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(formInputName, question);
					String goldKey = "gold_" + answerCode;
					String goldMessageKey = "gold_" + answerCode + "_message";
					String message = questionData.get(goldMessageKey);
					String correctAnswer = questionData.get(goldKey);
					if (AnswerUtils.isMultiValue(question, answerCode)) {
						String multiValueSeparator = AnswerUtils
								.getMultivalueDelimeter(question, answerCode);

						if (!AnswerUtils.getAnswer(answerCode, question).isMultiValue()) {
							answer = answer.replace(multiValueSeparator, " and ");
						}
						if (trainingAnswer.isConditionalTrue()) {
							correctAnswer = getReplacedCorrectAnswer(correctAnswer, trainingAnswer);
						} else {
							String[] correctAnswerArray = AnswerUtils.splitAnswer(spliter,
									correctAnswer, multiValueSeparator);
							correctAnswer = StringUtils.join(correctAnswerArray, " and ");
							correctAnswer = correctAnswer.replace(multiValueSeparator, " ");
						}

						if (AnswerUtils.isCorrelatedFieldsAnswer(question, answerCode)) {
							String fieldDelimeter = "::";
							answer = answer
									.replace(fieldDelimeter, " with ");
							correctAnswer = correctAnswer.replace(fieldDelimeter, " with ");
						}
					}
					messageData.put("message", message);
					messageData.put("answer", answer);
					messageData.put("correctAnswer", correctAnswer);
					answersMap.put(answerCode, messageData);
				}
				result.put(identifier, answersMap);
			}
		}
		return result;
	}

	/**
	 * Starts from the assignment's to-check answers and adds every answer whose input name ends
	 * with "_tagged_skipCheck", adding them to the list getAnswersToCheck returned.
	 */
	private List<AwsHitAssignmentAnswer> getTrainingAssignmentAnswers(
			AwsHitAssignment assignment) {
		List<AwsHitAssignmentAnswer> trainingAssignments = assignment.getAnswersToCheck();
		for (AwsHitAssignmentAnswer answer : assignment.getAwsHitAssignmentAnswers()) {
			if (answer.getFormInputName().endsWith("_tagged_skipCheck")) {
				trainingAssignments.add(answer);
			}
		}
		return trainingAssignments;
	}

	/**
	 * Adds in-advance-known-value answers to the training answers only when no to-check answer has
	 * the same non-gold input name and the answer's type code is one of NON_VALUABLE_ANSWER_TYPES.
	 */
	private List<AwsHitAssignmentAnswer> fetchTrainingAnswers(AwsHitAssignment assignment,
			Question question) {
		List<AwsHitAssignmentAnswer> result = new ArrayList<>();
		List<AwsHitAssignmentAnswer> toCheckAnswers = getTrainingAssignmentAnswers(assignment);
		result.addAll(toCheckAnswers);
		List<AwsHitAssignmentAnswer> inAdvancedKnownValueAnswers =
				assignment.getInAndvanceKnownValueAnswers();
		for (AwsHitAssignmentAnswer inAdvancedKnownValueAnswer : inAdvancedKnownValueAnswers) {
			String answerName =
					AnswerUtils.extractNonGoldAnswerCode(inAdvancedKnownValueAnswer.getFormInputName());
			boolean found = false;
			for (AwsHitAssignmentAnswer toCheckAnswer : toCheckAnswers) {
				if (toCheckAnswer.getFormInputName().equals(answerName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				String answerCode = AnswerUtils.extractAnswerCode(answerName);
				AnswerType answerType = AnswerUtils.getAnswerType(answerCode, question);
				if (answerType != null && AnswerUtils.containsCode(AnswerTypeEnum.NON_VALUABLE_ANSWER_TYPES,
						answerType.getCode())) {
					result.add(inAdvancedKnownValueAnswer);
				}
			}
		}
		return result;
	}

	/**
	 * Maps each training input name to its stored correctness. For a multi-value PRICE answer the
	 * same result is also stored under the currency input name, built from the name without check
	 * suffixes plus "_currency" and the original suffix; for example if those parts are "Q1_price"
	 * and "_toCheck", the extra key is "Q1_price_currency_toCheck".
	 */
	private Map<String, Boolean> extractTrainingResultsFormAssignmentAnswers(
			AwsHitAssignment assignment, Question question) {
		Map<String, Boolean> trainingResults = new HashMap<>();
		List<AwsHitAssignmentAnswer> answers =
				getTrainingAssignmentAnswers(assignment);
		for (AwsHitAssignmentAnswer answer : answers) {
			Answer originalAnswer =
					AnswerUtils.getAnswer(AnswerUtils.extractAnswerCode(answer.getFormInputName()),
					question);
			trainingResults.put(answer.getFormInputName(), answer.getCorrect());
			if (originalAnswer != null
					&& AnswerTypeEnum.PRICE.name().equals(originalAnswer.getAnswerTypeCode())
					&& originalAnswer.isMultiValue()) {
				String suffix = AnswerUtils.getAnswerSuffix(answer.getFormInputName());
				trainingResults.put(AnswerUtils.removeCheckSuffixes(answer.getFormInputName())
						+ "_currency" + suffix,
						answer.getCorrect());
			}
		}
		return trainingResults;
	}

	/**
	 * Each stored value is wrapped in a one-element String array, the same shape as a servlet
	 * parameter map, keyed by form input name; for a repeated name the later answer wins.
	 */
	private Map<String, Object> extractTrainingDataFromAssignmentAnswers(
			String assignmentId) {
		List<AwsHitAssignmentAnswer> answers =
				taskAssignmentAnswerService.getByAssignmentId(assignmentId);
		Map<String, Object> trainingData = new HashMap<>();
		for (AwsHitAssignmentAnswer answer : answers) {
			String[] value = new String[] { answer.getFormInputValue() };
			trainingData.put(answer.getFormInputName(), value);
		}
		return trainingData;
	}

	/**
	 * The work-setting and campaign statistics are handed over as suppliers with an empty
	 * BaseWorkerStatistics default, and the run statistics as a supplier without a default; the
	 * two qualification answer counts are queried right away.
	 */
	private void prepareWorkerStatistics(Map<String, Object> templateParameters, RunDTO runDTO,
			Worker worker) {
		String nativeWorkerId = worker.getNativeWorkerId();
		Long useCaseId = runDTO.getWorkSettingId();
		Supplier<BaseWorkerStatistics> useCaseStatsSupplier =
				() -> workerService.getSimpleWorkerStatisticsByWorkSetting(useCaseId,
						nativeWorkerId);
		templateParameters.put("workerWorkSettingStatistics",
				LazyInvocationUtils.invokeLazilyWithMemoizationAndDefaultValue(useCaseStatsSupplier,
						new BaseWorkerStatistics()));
		Long campaignId = runDTO.getCampaignId();
		Supplier<BaseWorkerStatistics> campaignStatsSupplier =
				() -> workerService.getSimpleWorkerStatistics(campaignId, null, nativeWorkerId);
		templateParameters.put("workerCampaignStatistics",
				LazyInvocationUtils.invokeLazilyWithMemoizationAndDefaultValue(campaignStatsSupplier,
						new BaseWorkerStatistics()));

		Long qualificationTasksCount = workerService.countWorkerQualificationAnswersForCampaign(
				nativeWorkerId, campaignId);
		templateParameters.put("qualTasksCount", qualificationTasksCount);
		Long qualificationTasksWorkSettingCount =
				workerService.countWorkerQualificationAnswersForWorkSetting(nativeWorkerId,
						runDTO.getWorkSettingId());
		templateParameters.put("qualTasksWorkSettingCount", qualificationTasksWorkSettingCount);

		templateParameters.put("workerRunStatistics",
				LazyInvocationUtils.invokeLazilyWithMemoization(() -> workerService.getSimpleWorkerStatistics(null,
						runDTO.getRunUUID(), nativeWorkerId)));
	}

	/**
	 * A stored country is returned as is. Otherwise the IP lookup result, even null, is set on the
	 * worker with the IP address and saved; a failed save is only logged, so the page still
	 * renders with the looked-up country.
	 */
	private Country detectAndUpdateWorkerCoutry(Worker worker, String ipAddr) {
		Country country = worker.getCountry();
		if (country == null && countryLookupService != null) {
			country = countryLookupService.getCountry(ipAddr);
			if (country == null) {
				logger.warn("Could not obtain country [worker={}, IP-address={}]: ",
						worker.getNativeWorkerId(), ipAddr);
			}
			worker.setCountry(country);
			worker.setIpAddr(ipAddr);
			try {
				workerService.save(worker);
			} catch (Exception e) {
				logger.warn("Could not update worker {}, reason : {}",
						worker.getNativeWorkerId(), e.getMessage());
			}
		}
		return country;
	}

	/**
	 * The keywords are URL-encoded before formatting, so "cats & dogs" becomes "cats+%26+dogs"; an
	 * encoding error is logged and an empty keyword string is used.
	 */
	private String generateOopsHref(RunDTO runDTO) {
		String keywords = "";
		try {
			keywords = getKeywords(runDTO);
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
		}
		return String.format(getOopsUrl(runDTO), keywords);
	}

	/**
	 * Production is chosen only when the sandbox flag is exactly FALSE, so a null flag selects the
	 * sandbox URL. The endpoint config URL replaces the default only when non-blank, and since it
	 * is used as a format string its keywords appear only if it has a %s.
	 */
	private String getOopsUrl(RunDTO runDTO) {
		String defaultResult = Boolean.FALSE.equals(runDTO.getSandboxInd())
				?
				DEFAULT_OOPS_PRODUCTION_HREF_TEMPLATE_PARAM_VALUE
				: DEFAULT_OOPS_SANDBOX_HREF_TEMPLATE_PARAM_VALUE;
		if (!isEndpointNotNull(runDTO)) {
			return defaultResult;
		}
		MturkEndpointConfig endpointConfig = runDTO.getLicense().getEndpointConfig();
		String result = Boolean.FALSE.equals(runDTO.getSandboxInd())
				?
				endpointConfig.getOopsProductionUrl()
				: endpointConfig.getOopsSandboxUrl();
		return StringUtils.isNotBlank(result) ? result : defaultResult;
	}

	/**
	 * True only when the run has a license and that license has an endpoint config, the two
	 * conditions the URL builders need before reading the config.
	 */
	private Boolean isEndpointNotNull(RunDTO runDTO) {
		License license = runDTO.getLicense();
		if (license == null) {
			return Boolean.FALSE;
		}
		MturkEndpointConfig endpointConfig = license.getEndpointConfig();
		if (endpointConfig == null) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * A run or question that is null gives "" as the keyword string.
	 */
	private String getKeywords(RunDTO runDTO) throws UnsupportedEncodingException {
		String result = "";
		if (runDTO != null && runDTO.getQuestion() != null) {
			result = runDTO.getQuestion().getKeywords();
		}
		return URLEncoder.encode(result, "UTF-8");
	}

	/**
	 * Only emptiness is checked; a whitespace-only submission UUID passes.
	 */
	private boolean isRequestValid(String submissionUUID,
			HttpServletResponse resp) throws IOException {
		boolean result = true;
		if (StringUtils.isEmpty(submissionUUID)) {
			result = false;
			resp.getWriter().println(createRequiredMessage("Submission UUID"));
		}
		return result;
	}

	private String getTemplateUUID(RunDTO runDTO) {
		String res = null;
		if (runDTO != null) {
			res = runDTO.getTemplateUUID();
		}
		return res;
	}

	/**
	 * "acceptedTime" is the current time in milliseconds as a string, set only for a real
	 * assignment id. A non-qualification run gets "constQualifiedWorkers" false and nothing else.
	 * A qualification run also gets the limit, and "totalQualifiedWorkers" only when a target
	 * requirement exists, the run has a license and the count is not null.
	 */
	private void setQualificationsParams(String assignmentId, Map<String, Object> templateParameters,
			RunDTO runDTO) {

		if (assignmentId != null
				&& !ASSIGNMENT_ID_NOT_AVAILABLE.equals(assignmentId)) {
			templateParameters.put("acceptedTime", String.valueOf(System.currentTimeMillis()));
		}

		if (!runDTO.isQualification()) {
			templateParameters.put("constQualifiedWorkers", Boolean.FALSE);
			return;
		}
		templateParameters.put("constQualifiedWorkers",
				runDTO.getQuestion().getConstQualifiedWorkers());
		templateParameters.put("qualifiedWorkersLimit",
				runDTO.getQuestion().getNumQualifiedWorkers());

		QualificationRequirement qr =
				runDTO.getQuestion().getQualificationTestTargetRequirement();
		if (qr == null) {
			return;
		}

		List<QualificationRequirementDTO> qrDTOs = new ArrayList<>();

		QualificationRequirementDTO qrDTO =
				QualificationRequirementDTO.convertToDto(qr);
		qrDTOs.add(qrDTO);

		if (runDTO.getLicense() != null) {
			Long cnt = workerService.getCountAllQualifiedWorkers(qrDTOs,
					runDTO.getLicense().getUuid(), runDTO.getSandboxInd());

			if (cnt != null) {
				templateParameters.put("totalQualifiedWorkers", cnt);
			}
		}
	}

	/**
	 * Writes template with parameters to response.
	 *
	 * @param template          Template to write.
	 * @param tempateParameters Template parameters.
	 * @param resp              Response where template should be written.
	 * @param isPreview         Whether the task is rendered in preview mode.
	 * @return size of written message.
	 * @throws Exception If there is problems with template.
	 */
	private int writeResponse(Template template,
			Map<String, Object> tempateParameters,
			HttpServletResponse resp, boolean isPreview) throws Exception {
		String message;
		if (template != null) {
			String processedTemplateResult =
					templateService.processTemplateIntoString(template, tempateParameters);
			boolean templateContainsSecuredContent =
					s3SecuredDocumentsHandler.isTemplateContainsSecuredContent(processedTemplateResult);
			// Checked after the template is processed, because only the rendered output shows
			// whether secured content is present; pages without it render whatever the
			// availability check says.
			boolean isAvailableForRender = checkTaskRenderAvailability(isPreview, tempateParameters);
			if (templateContainsSecuredContent && !isAvailableForRender) {
				logger.debug("Hit can not be rendered, " +
								"Hit has links to secured buckets: {}; " +
								"Hit available for rendering: {}",
						true, false);
				// render message that task is not available
				message = TASK_IS_NOT_AVAILABLE_MESSAGE;
			} else {
				// Secured links are rewritten only when the page may be rendered; the preview flag
				// is passed on to the handler.
				if (templateContainsSecuredContent) {
					processedTemplateResult = s3SecuredDocumentsHandler
							.processStringTemplate(processedTemplateResult, isPreview);
				}
				message = processedTemplateResult;
			}
		} else {
			message = NO_TEMPLATE_MESSAGE;
		}
		resp.setContentType(CONTENT_TYPE_UTF_8);
		resp.getWriter().print(message);
		// The size is the number of characters, not bytes of the UTF-8 output.
		return message.length();
	}

	/**
	 * Checks if task is available to render by 2 statement:
	 * 1. the hit exists and either the run is processing or the hit is submitted
	 * 2. if is preview (for record mode)
	 */
	private boolean checkTaskRenderAvailability(boolean isPreview, Map<String,
			Object> temlpateParameters) {
		// The run and worker id come from the template map; the worker id there is the raw request
		// parameter, so without it the task counts as inactive unless this is a preview.
		RunDTO run = (RunDTO) temlpateParameters.get("run");
		String workerId = (String) temlpateParameters.get(WORKER_ID);
		boolean notActiveTask;
		String msg;
		if (run != null && !StringUtils.isBlank(workerId)) {
			String hitUUID = run.getHitUUID();
			AwsHit awsHit = hitService.getByUUID(hitUUID);
			// The hit is active when it exists and either the run status is PROCESSING or the hit
			// is SUBMITTED; for example a run that is not PROCESSING with a hit not SUBMITTED is
			// inactive.
			notActiveTask = awsHit == null
					|| (RunStatusEnum.PROCESSING != run.getStatus()
							&& AwsHitProcessingStatusEnum.SUBMITTED != awsHit.getProcessingStatus());
			msg = "Hit #" + hitUUID + " is not available for render. " +
					"Hit available by limits " + notActiveTask + "; Run status: " + run.getStatus();
		} else {
			notActiveTask = true;
			msg = "Hit is not available for render. " +
					"Run is null: '" + (run == null) + "'; Worker info available: '" +
					StringUtils.isNotBlank(workerId) + "';";
		}

		// The preview flag overrides every other check, and the reason is logged only when
		// rendering is refused.
		boolean isActiveTask = isPreview || !notActiveTask;
		if (!isActiveTask) {
			logger.debug(msg);
		}
		return isActiveTask;
	}

	private void writeMessage(HttpServletResponse resp, String msg) throws IOException {
		resp.setContentType(CONTENT_TYPE_UTF_8);
		resp.getWriter().print(msg);
	}

	/**
	 * No service call is made for a null worker id, which yields a null worker.
	 */
	private Worker getOrCreateWorker(String workerId, License license, Boolean sandbox) {
		Worker worker = null;
		if (workerId != null) {
			worker = workerService.createOrReturnWorker(workerId, license, sandbox);
		}
		return worker;
	}

	private String createRequiredMessage(String paramDesc) {
		return StringUtils.replace(REQUEST_PARAMETER_VALIDATION_MESSAGE,
				REQUEST_PARAMETER_PLACE_HOLDER,
				paramDesc);
	}

	/**
	 * A null assignment id gives two empty strings; the sentinel id still gets URLs. Each of the
	 * four URLs falls back to its default on its own, so a config with only a blank secure sandbox
	 * URL uses the default for that one URL alone.
	 */
	private String[] getExternalSubmitUrl(String assignmentId, RunDTO runDTO) {
		if (assignmentId == null) {
			return new String[] { "", "" };
		}
		Boolean sandboxInd = runDTO.getSandboxInd();

		String sandboxMturkSubmitFormUrl = defaultSandboxMturkSubmitFormUrl;
		String secureSandboxMturkSubmitFormUrl = defaultSecureSandboxMturkSubmitFormUrl;
		String productionMturkSubmitFormUrl = defaultProductionMturkSubmitFormUrl;
		String secureProductionMturkSubmitFormUrl = defaultSecureProductionMturkSubmitFormUrl;

		if (isEndpointNotNull(runDTO)) {
			MturkEndpointConfig endpointConfig = runDTO.getLicense().getEndpointConfig();

			sandboxMturkSubmitFormUrl = StringUtils.defaultIfBlank(
					endpointConfig.getSandboxSubmitUrl(), defaultSandboxMturkSubmitFormUrl);
			secureSandboxMturkSubmitFormUrl = StringUtils.defaultIfBlank(
					endpointConfig.getSecureSandboxSubmitUrl(),
					defaultSecureSandboxMturkSubmitFormUrl);
			productionMturkSubmitFormUrl = StringUtils.defaultIfBlank(
					endpointConfig.getProductionSubmitUrl(), defaultProductionMturkSubmitFormUrl);
			secureProductionMturkSubmitFormUrl = StringUtils.defaultIfBlank(
					endpointConfig.getSecureProductionSubmitUrl(),
					defaultSecureProductionMturkSubmitFormUrl);
		}
		return sandboxInd
				? new String[] { sandboxMturkSubmitFormUrl, secureSandboxMturkSubmitFormUrl }
				: new String[] { productionMturkSubmitFormUrl,
				secureProductionMturkSubmitFormUrl };
	}

	/**
	 * The four property values are assigned without checks, so whatever the properties return
	 * replaces the inline defaults.
	 */
	private void initSubmitUrls() {
		this.defaultSandboxMturkSubmitFormUrl =
				htmlRenderUrlProperties.getSandboxMturkSubmitFormUrl();
		this.defaultProductionMturkSubmitFormUrl =
				htmlRenderUrlProperties.getProductionMturkSubmitFormUrl();
		this.defaultSecureSandboxMturkSubmitFormUrl =
				htmlRenderUrlProperties.getSecureSandboxMturkSubmitFormUrl();
		this.defaultSecureProductionMturkSubmitFormUrl =
				htmlRenderUrlProperties.getSecureProductionMturkSubmitFormUrl();
	}

	/**
	 * Builds an absolute link to the pre-signed S3 link endpoint from the request scheme, server
	 * name and context path, with "%s" placeholders for assignmentId and dataUUID; no port is set
	 * on the builder.
	 */
	private String getS3UrlGeneratorPath(HttpServletRequest request) {
		try {
			URI builder = new URIBuilder()
					.setScheme(request.getScheme())
					.setHost(request.getServerName())
					.setPath(request.getContextPath() +
							"/public/generatePreSignedS3Link")
					.setParameter("assignmentId", "%s")
					.setParameter("dataUUID", "%s")
					.build();
			return builder.toASCIIString();
		} catch (URISyntaxException e) {
			logger.error("Unable to generate url for S3 generation", e);
			return null;
		}
	}
}
