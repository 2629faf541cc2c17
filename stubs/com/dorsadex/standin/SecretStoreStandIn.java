// Stand-in for the secret store (the vault of named safes that the secret-management client in
// com.dorsadex.secretmanagement talks to). It serves the store's REST API at the address of the
// setting secret.management.url on this machine and keeps the safes in a local JSON file.
package com.dorsadex.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Started while the bean definitions are read, so it answers before the first bean asks for a
 * secret. Safes and their members come from the settings {@code secret.management.standin.safes}
 * (comma separated) and {@code secret.management.standin.members} ({@code user:password}, comma
 * separated, members of every safe).
 */
@Component
public class SecretStoreStandIn extends LocalHttpStandIn
		implements BeanFactoryPostProcessor, EnvironmentAware, DisposableBean {

	private static final String FORBIDDEN_CHARACTERS = "\\/:*?\"<>|\t\r\n";

	private Environment environment;

	private File file;

	/** safe name, then alias, then secret */
	private Map<String, Map<String, StoredSecret>> safes = new TreeMap<>();

	private final Map<String, String> members = new LinkedHashMap<>();

	private static class StoredSecret {
		String alias;
		String key;
		String value;
		String lastUpdated;
	}

	private static class Store {
		Map<String, Map<String, StoredSecret>> safes;
	}

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
		if (!environment.getProperty("secret.management.standin.enabled", Boolean.class, Boolean.TRUE)) {
			return;
		}
		file = new File(environment.getProperty("secret.management.standin.file",
				System.getProperty("java.io.tmpdir") + File.separator + "secret-store-standin.json"));
		load();
		for (String safe : environment.getProperty("secret.management.standin.safes", "").split(",")) {
			if (!safe.trim().isEmpty() && !safes.containsKey(safe.trim())) {
				safes.put(safe.trim(), new TreeMap<String, StoredSecret>());
			}
		}
		for (String member : environment.getProperty("secret.management.standin.members", "").split(",")) {
			int colon = member.indexOf(':');
			if (colon > 0) {
				members.put(member.substring(0, colon).trim(), member.substring(colon + 1));
			}
		}
		start(environment.getProperty("secret.management.url"));
	}

	@Override
	public void destroy() {
		stop();
	}

	@Override
	protected synchronized Response handle(Request request) {
		List<String> path = request.segments;
		if (path.size() < 2 || !"safes".equals(path.get(0))) {
			return status(404);
		}
		Map<String, StoredSecret> safe = safes.get(path.get(1));
		if (safe == null) {
			return status(404);
		}
		if (path.size() == 2 && "GET".equals(request.method)) {
			return status(200);
		}
		if (path.size() == 3 && "logon".equals(path.get(2)) && "POST".equals(request.method)) {
			Map<?, ?> credentials = GSON.fromJson(request.body, Map.class);
			String password = members.get(String.valueOf(credentials.get("username")));
			return status(password != null && password.equals(credentials.get("password")) ? 200 : 401);
		}
		if (path.size() == 3 && "secrets".equals(path.get(2)) && "GET".equals(request.method)) {
			return list(safe, request);
		}
		if (path.size() != 4 || !"secrets".equals(path.get(2))) {
			return status(404);
		}
		String alias = path.get(3);
		switch (request.method) {
		case "GET":
			return safe.containsKey(alias) ? json(safe.get(alias)) : status(404);
		case "DELETE":
			if (safe.remove(alias) == null) {
				return status(404);
			}
			save();
			return status(200);
		case "PUT":
			StoredSecret secret = GSON.fromJson(request.body, StoredSecret.class);
			String invalid = invalidCharacters(alias) + invalidCharacters(secret.key);
			if (!invalid.isEmpty()) {
				return new Response(400, "Characters not allowed in a secret alias or key: " + invalid);
			}
			secret.alias = alias;
			secret.lastUpdated = LocalDateTime.now().withNano(0).toString();
			safe.put(alias, secret);
			save();
			return json(secret);
		default:
			return status(405);
		}
	}

	private Response list(Map<String, StoredSecret> safe, Request request) {
		int offset = request.query.containsKey("offset") ? Integer.parseInt(request.query.get("offset")) : 0;
		int limit = request.query.containsKey("limit") ? Integer.parseInt(request.query.get("limit"))
				: Integer.MAX_VALUE;
		List<StoredSecret> all = new ArrayList<>(safe.values());
		int from = Math.min(Math.max(offset, 0), all.size());
		int to = (int) Math.min((long) from + Math.max(limit, 0), all.size());
		Map<String, Object> page = new LinkedHashMap<>();
		page.put("secrets", all.subList(from, to));
		page.put("offset", from);
		page.put("total", all.size());
		return json(page);
	}

	private static String invalidCharacters(String text) {
		StringBuilder invalid = new StringBuilder();
		if (text != null) {
			for (char c : text.toCharArray()) {
				if (FORBIDDEN_CHARACTERS.indexOf(c) >= 0 && invalid.indexOf(String.valueOf(c)) < 0) {
					invalid.append(c);
				}
			}
		}
		return invalid.toString();
	}

	private void load() {
		if (file.isFile()) {
			try {
				Store store = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
						Store.class);
				if (store != null && store.safes != null) {
					safes = new TreeMap<>(store.safes);
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + file, e);
			}
		}
	}

	private void save() {
		Store store = new Store();
		store.safes = safes;
		try {
			Files.write(file.toPath(), GSON.toJson(store).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}
}
