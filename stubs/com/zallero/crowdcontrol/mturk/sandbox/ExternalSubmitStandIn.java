/*
 * Stands in for the external submit page of the crowd marketplace (the Mechanical Turk "externalSubmit" URL), to
 * which the task page of a HIT posts the worker's form. Served by this program under /marketplace: a form posted to
 * <path of a marketplace endpoint URL>/externalSubmit becomes the submitted work of the assignment it names (the
 * worker who accepted that HIT), its other fields the answers, as MarketplaceServer keeps them for the review jobs.
 */
package com.zallero.crowdcontrol.mturk.sandbox;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExternalSubmitStandIn {

	static final String SUBMIT_PATH = "/externalSubmit";

	static final String ASSIGNMENT_ID = "assignmentId";

	@Bean
	public ServletRegistrationBean marketplaceExternalSubmit() {
		ServletRegistrationBean registration = new ServletRegistrationBean(new ExternalSubmitServlet(), "/marketplace/*");
		registration.setName("marketplaceExternalSubmit");
		return registration;
	}

	static class ExternalSubmitServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			req.setCharacterEncoding("UTF-8");
			String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
			if (!path.endsWith(SUBMIT_PATH)) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String assignmentId = req.getParameter(ASSIGNMENT_ID);
			MarketplaceServer.Account account = null;
			try {
				for (MarketplaceServer server : MarketplaceServer.atPath(path.substring(0, path.length() - SUBMIT_PATH.length()))) {
					if (account == null && assignmentId != null) {
						account = server.accountOfAssignment(assignmentId);
					}
				}
				if (account == null) {
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No assignment " + assignmentId);
					return;
				}
				Map<String, String> answers = new LinkedHashMap<>();
				for (Map.Entry<String, String[]> field : req.getParameterMap().entrySet()) {
					if (!ASSIGNMENT_ID.equals(field.getKey())) {
						answers.put(field.getKey(), String.join("|", field.getValue()));
					}
				}
				account.submitAssignment(assignmentId, answers);
			} catch (MarketplaceException e) {
				resp.sendError(e.isUnavailable() ? HttpServletResponse.SC_SERVICE_UNAVAILABLE
						: HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
				return;
			}
			resp.setContentType("text/html;charset=UTF-8");
			resp.getWriter().print("<html><body><p>Your work was submitted.</p></body></html>");
		}
	}
}
