// Stand-in for the Tableau reporting server (the server that TableauFacade signs in to, lists the
// workbooks and views of and asks for trusted tickets, at the hosts of the settings
// tableau.automation.host and tableau.dashboard.host). It serves those calls of Tableau's REST
// API on this machine from the sites, users, projects and published workbooks kept in a local
// JSON file.
package com.dorsadex.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The file ({@code tableau.standin.file}) is created at the first start with the site named by
 * {@code tableau.site}, a project of the same name, the users of {@code tableau.standin.users}
 * ({@code user:password}, comma separated) and no workbooks; workbooks are published by adding
 * them to the file.
 */
@Component
public class TableauServerStandIn extends LocalHttpStandIn {

	/** The answer of the trusted ticket request that grants no ticket. */
	private static final String FAILED_TICKET = "-1";

	private static final int DEFAULT_PAGE_SIZE = 100;

	@Value("${tableau.standin.url:${tableau.automation.host:}}")
	private String serverUrl;

	@Value("${tableau.standin.enabled:true}")
	private boolean enabled;

	@Value("${tableau.standin.file:${java.io.tmpdir}/tableau-standin.json}")
	private String file;

	@Value("${tableau.standin.users:}")
	private String users;

	@Value("${tableau.site}")
	private String siteName;

	@Value("${tableau.rest.api.prefix}")
	private String apiPrefix;

	private Server server;

	static class Server {
		List<Site> sites = new ArrayList<>();
	}

	static class Site {
		String id;
		String contentUrl;
		List<User> users = new ArrayList<>();
		List<Project> projects = new ArrayList<>();
		List<Workbook> workbooks = new ArrayList<>();
	}

	static class User {
		String id;
		String name;
		String password;
	}

	static class Project {
		String id;
		String name;
	}

	static class Workbook {
		String id;
		String name;
		String contentUrl;
		Boolean showTabs;
		Integer size;
		String projectId;
		String ownerId;
		List<View> views = new ArrayList<>();
	}

	static class View {
		String id;
		String name;
		String contentUrl;
	}

	@PostConstruct
	public void init() {
		if (!enabled || serverUrl == null || serverUrl.trim().isEmpty()) {
			return;
		}
		load();
		start(serverUrl.trim());
	}

	@PreDestroy
	public void destroy() {
		stop();
	}

	private void load() {
		File store = new File(file);
		try {
			if (store.isFile()) {
				server = GSON.fromJson(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8), Server.class);
				return;
			}
			server = new Server();
			Site site = new Site();
			site.id = UUID.randomUUID().toString();
			site.contentUrl = siteName;
			Project project = new Project();
			project.id = UUID.randomUUID().toString();
			project.name = siteName;
			site.projects.add(project);
			for (String member : users.split(",")) {
				int colon = member.indexOf(':');
				if (colon > 0) {
					User user = new User();
					user.id = UUID.randomUUID().toString();
					user.name = member.substring(0, colon).trim();
					user.password = member.substring(colon + 1);
					site.users.add(user);
				}
			}
			server.sites.add(site);
			if (store.getParentFile() != null) {
				store.getParentFile().mkdirs();
			}
			Files.write(store.toPath(), GSON.toJson(server).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Tableau stand-in file " + file + " can't be used", e);
		}
	}

	@Override
	protected Response handle(Request request) {
		List<String> segments = request.segments;
		if ("POST".equals(request.method) && segments.size() == 1 && "trusted".equals(segments.get(0))) {
			return trustedTicket(request.query.get("username"), request.query.get("target_site"));
		}
		List<String> prefix = new ArrayList<>();
		for (String segment : apiPrefix.split("/")) {
			if (!segment.isEmpty()) {
				prefix.add(segment);
			}
		}
		if (segments.size() <= prefix.size() || !segments.subList(0, prefix.size()).equals(prefix)) {
			return error(404, "404000", "Resource Not Found");
		}
		List<String> command = segments.subList(prefix.size(), segments.size());
		// Sign-in hands out a fresh random token that no later call checks. Listing workbooks and
		// views therefore works with any token or with none, whereas Tableau answers such calls
		// with 401.
		if ("POST".equals(request.method) && command.equals(Arrays.asList("auth", "signin"))) {
			return signIn(request.body);
		}
		if ("POST".equals(request.method) && command.equals(Arrays.asList("auth", "signout"))) {
			return status(204);
		}
		if ("GET".equals(request.method) && command.size() == 5 && "sites".equals(command.get(0))) {
			Site site = site(command.get(1));
			if (site == null) {
				return error(404, "404000", "Site not found");
			}
			if ("users".equals(command.get(2)) && "workbooks".equals(command.get(4))) {
				return workbooksForUser(site, command.get(3), request.query);
			}
			if ("workbooks".equals(command.get(2)) && "views".equals(command.get(4))) {
				return views(site, command.get(3));
			}
		}
		return error(404, "404000", "Resource Not Found");
	}

	@SuppressWarnings("unchecked")
	private Response signIn(String body) {
		Map<String, Object> payload = GSON.fromJson(body, Map.class);
		Map<String, Object> credentials = payload == null ? null : (Map<String, Object>) payload.get("credentials");
		if (credentials == null) {
			return error(400, "400000", "Bad Request");
		}
		Map<String, Object> siteRequest = (Map<String, Object>) credentials.get("site");
		String contentUrl = siteRequest == null || siteRequest.get("contentUrl") == null ? "" : (String) siteRequest.get("contentUrl");
		Site site = siteByContentUrl(contentUrl);
		User user = site == null ? null : userByName(site, (String) credentials.get("name"));
		if (user == null || user.password == null || !user.password.equals(credentials.get("password"))) {
			return error(401, "401001", "Signin Error");
		}
		Map<String, Object> siteAnswer = new LinkedHashMap<>();
		siteAnswer.put("id", site.id);
		siteAnswer.put("contentUrl", site.contentUrl);
		Map<String, Object> credentialAnswer = new LinkedHashMap<>();
		credentialAnswer.put("token", UUID.randomUUID().toString().replace("-", ""));
		credentialAnswer.put("site", siteAnswer);
		credentialAnswer.put("user", userJson(user));
		return json(Collections.singletonMap("credentials", credentialAnswer));
	}

	private Response workbooksForUser(Site site, String userId, Map<String, String> query) {
		User user = null;
		for (User candidate : site.users) {
			if (candidate.id.equals(userId)) {
				user = candidate;
			}
		}
		if (user == null) {
			return error(404, "404002", "User not found");
		}
		int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : DEFAULT_PAGE_SIZE;
		int pageNumber = query.containsKey("pageNumber") ? Integer.parseInt(query.get("pageNumber")) : 1;
		List<Map<String, Object>> page = new ArrayList<>();
		int from = (pageNumber - 1) * pageSize;
		// Every workbook of the site is returned whichever user is named in the path. Tableau
		// lists only the workbooks that user is allowed to see.
		for (int i = from; i < site.workbooks.size() && i < from + pageSize; i++) {
			page.add(workbookJson(site, site.workbooks.get(i)));
		}
		Map<String, Object> pagination = new LinkedHashMap<>();
		pagination.put("pageNumber", pageNumber);
		pagination.put("pageSize", pageSize);
		pagination.put("totalAvailable", site.workbooks.size());
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("pagination", pagination);
		answer.put("workbooks", Collections.singletonMap("workbook", page));
		return json(answer);
	}

	private Response views(Site site, String workbookId) {
		for (Workbook workbook : site.workbooks) {
			if (workbook.id.equals(workbookId)) {
				List<Map<String, Object>> views = new ArrayList<>();
				for (View view : workbook.views) {
					Map<String, Object> viewJson = new LinkedHashMap<>();
					viewJson.put("id", view.id);
					viewJson.put("name", view.name);
					viewJson.put("contentUrl", view.contentUrl);
					views.add(viewJson);
				}
				return json(Collections.singletonMap("views", Collections.singletonMap("view", views)));
			}
		}
		return error(404, "404006", "Workbook not found");
	}

	/** A ticket for a user of the site, or "-1" as Tableau answers when it grants none. */
	private Response trustedTicket(String userName, String targetSite) {
		Site site = siteByContentUrl(targetSite == null ? "" : targetSite);
		// Any caller gets a ticket for a user of the site. Tableau also requires the caller's
		// address to be among its trusted hosts and answers "-1" when it is not.
		if (site == null || userByName(site, userName) == null) {
			return new Response(200, FAILED_TICKET);
		}
		return new Response(200, UUID.randomUUID().toString().replace("-", ""));
	}

	private Map<String, Object> workbookJson(Site site, Workbook workbook) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("id", workbook.id);
		answer.put("name", workbook.name);
		answer.put("contentUrl", workbook.contentUrl);
		answer.put("showTabs", workbook.showTabs);
		answer.put("size", workbook.size);
		for (Project project : site.projects) {
			if (project.id.equals(workbook.projectId)) {
				Map<String, Object> projectJson = new LinkedHashMap<>();
				projectJson.put("id", project.id);
				projectJson.put("name", project.name);
				answer.put("project", projectJson);
			}
		}
		for (User owner : site.users) {
			if (owner.id.equals(workbook.ownerId)) {
				answer.put("owner", userJson(owner));
			}
		}
		return answer;
	}

	private static Map<String, Object> userJson(User user) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("id", user.id);
		answer.put("name", user.name);
		return answer;
	}

	private Site site(String id) {
		for (Site site : server.sites) {
			if (site.id.equals(id)) {
				return site;
			}
		}
		return null;
	}

	private Site siteByContentUrl(String contentUrl) {
		for (Site site : server.sites) {
			if (contentUrl.equalsIgnoreCase(site.contentUrl == null ? "" : site.contentUrl)) {
				return site;
			}
		}
		return null;
	}

	private static User userByName(Site site, String name) {
		for (User user : site.users) {
			if (user.name.equalsIgnoreCase(name == null ? "" : name)) {
				return user;
			}
		}
		return null;
	}

	private static Response error(int status, String code, String summary) {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("summary", summary);
		error.put("code", code);
		return new Response(status, GSON.toJson(Collections.singletonMap("error", error)));
	}
}
