package com.zallero;

import com.dorsadex.service.startup.step.IOptionalStep;
import com.zallero.requester.service.datastore.IDataStoreAccessor;

import java.util.List;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.web.context.support.HttpRequestHandlerServlet;

/**
 * Starts the requester services: scans the three code bases, serves the task renderer over HTTP
 * and runs the startup steps once the context is up.
 */
@SpringBootApplication(scanBasePackages = {"com.zallero", "com.dorsadex", "ca.solroro"})
@EntityScan({"com.zallero", "com.dorsadex", "ca.solroro"})
public class RequesterApplication {

    public static void main(String[] args) {
        SpringApplication.run(RequesterApplication.class, args);
    }

    /**
     * Hands the requests of /HTMLRenderer to the bean of the same name.
     */
    @Bean
    public ServletRegistrationBean htmlRendererServlet() {
        // HttpRequestHandlerServlet delegates to the bean whose name equals the servlet name,
        // hence the setName below.
        ServletRegistrationBean registration = new ServletRegistrationBean(new HttpRequestHandlerServlet(), "/HTMLRenderer", "/HTMLRenderer/*");
        registration.setName("HTMLRenderer");
        return registration;
    }

    /**
     * Makes the audit table of the data stores, then runs the startup steps in their order.
     */
    @Bean
    public ApplicationRunner startupSteps(IDataStoreAccessor dataStoreAccessor, List<IOptionalStep> steps) {
        return args -> {
            // An exception here or in any step leaves the runner and makes application startup
            // fail.
            dataStoreAccessor.createDataStoreAuditTable();
            // The list arrives in Spring's bean order (@Order or Ordered), which sets the run
            // order.
            for (IOptionalStep step : steps) {
                // One step runs start, execute and finish in turn before the next step begins.
                step.start();
                step.execute();
                step.finish();
            }
        };
    }
}
