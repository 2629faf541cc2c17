/*
 * Fetches a URL with an HTTP GET and copies the response body into the caller's stream. Each call
 * creates its own default client and closes it and the response when done. The body is copied
 * whatever the status code. The target stream is not closed here; the caller owns it.
 */
package com.zallero.requester.service.plugin.impl;

import com.zallero.requester.service.plugin.IRemoteDataDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.stereotype.Component;

@Component
public class RemoteDataDownloader implements IRemoteDataDownloader {

    @Override
    public void save(String url, OutputStream target) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            HttpEntity entity = response.getEntity();
            // A response without an entity writes nothing to the target.
            if (entity != null) {
                try (InputStream inputStream = entity.getContent()) {
                    IOUtils.copy(inputStream, target);
                }
            }
        }
    }
}
