/*
 * Smoke test that the full application context starts on a random port, provides a
 * HazelcastInstance bean and answers a plain GET to /HTMLRenderer with status 200.
 */
package com.zallero;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

import com.hazelcast.core.HazelcastInstance;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RequesterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class RequesterApplicationTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    public void startsAndAnswersOverHttp() {
        assertNotNull(context.getBean(HazelcastInstance.class));
        // The request has no parameters, so this relies on the servlet answering even an
        // incomplete request with 200, as HtmlRenderServletTest shows.
        ResponseEntity<String> response = restTemplate.getForEntity("/HTMLRenderer", String.class);
        assertEquals(200, response.getStatusCodeValue());
    }
}
