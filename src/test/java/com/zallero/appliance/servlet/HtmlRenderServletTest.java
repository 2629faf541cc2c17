/*
 * Integration test of how the /HTMLRenderer servlet answers requests it cannot render. Each case
 * must return HTTP 200 with a message in the body instead of an error status. The cases are a
 * missing submission UUID, a POST for an unknown task id with a worker id, and a preview GET that
 * has only an unknown submission UUID.
 */
package com.zallero.appliance.servlet;

import com.zallero.RequesterApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class HtmlRenderServletTest {

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    public void unknownTaskIsAnsweredWithAMessagePage() {
        // no submission UUID: the required-parameter message
        ResponseEntity<String> missing = restTemplate.getForEntity("/HTMLRenderer", String.class);
        assertEquals(HttpStatus.OK, missing.getStatusCode());
        // The body is passed as the assertion message, so a failure shows what the servlet
        // returned.
        assertTrue(missing.getBody(), missing.getBody().contains("Submission UUID is required !"));

        // a task id that is not in the database: the not-found message, and the worker id is kept in a cookie
        String workerId = "worker-" + UUID.randomUUID();
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("submissionUUID", UUID.randomUUID().toString());
        form.add("hitId", UUID.randomUUID().toString());
        form.add("workerId", workerId);
        // A MultiValueMap body makes TestRestTemplate send the fields as an
        // application/x-www-form-urlencoded form.
        ResponseEntity<String> unknownTask = restTemplate.postForEntity("/HTMLRenderer", form, String.class);
        assertEquals(HttpStatus.OK, unknownTask.getStatusCode());
        assertEquals("Task cannot be rendered. Please, skip it.", unknownTask.getBody());
        assertTrue(unknownTask.getHeaders().getContentType().toString().startsWith("text/html"));
        // The cookie is checked only by prefix because attributes such as path or max-age may
        // follow the value in the header.
        assertTrue(String.valueOf(unknownTask.getHeaders().get(HttpHeaders.SET_COOKIE)),
                unknownTask.getHeaders().get(HttpHeaders.SET_COOKIE).get(0).startsWith("workerId=" + workerId));

        // preview of an unknown submission (no task id): the general error page
        ResponseEntity<String> unknownPreview = restTemplate.getForEntity(
                "/HTMLRenderer?submissionUUID=" + UUID.randomUUID(), String.class);
        assertEquals(HttpStatus.OK, unknownPreview.getStatusCode());
        assertTrue(unknownPreview.getBody(), unknownPreview.getBody().contains("Oops... It seems that page you requested does not exist"));
    }
}
