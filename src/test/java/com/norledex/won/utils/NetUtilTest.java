/*
 * Runs NetUtil's request helpers against a MockWebServer that is started and stopped around each
 * test, then reads back what arrived. It checks headers taken from a JSON string, form, JSON and
 * multipart bodies, and cookies stored by host name. Requests to relative paths go to NetUtil's
 * own host, so that test calls route first to send them here. route replaces NetUtil's static
 * client, and the replacement stays for later tests.
 */
package com.norledex.won.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norledex.won.TestApp;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetUtilTest {
	private final MockWebServer server = new MockWebServer();

	@Before
	public void start() throws Exception {
		server.start();
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	private String url(String path) {
		return server.url(path).toString();
	}

	@Test
	public void getSendsTheAgentAndExtraHeadersAndResolvesPathsOnTheHost() throws Exception {
		server.enqueue(new MockResponse().setBody("one"));
		server.enqueue(new MockResponse().setBody("two"));
		// Header values come from a JSON object; the number 1 is sent as the text 1.
		assertEquals("one", NetUtil.getx(url("/a"), "{\"X-Token\":\"t1\",\"X-N\":1,\"X-After\":\"x\"}"));
		RecordedRequest a = server.takeRequest();
		// Every request carries the agent header SoonWon.
		assertEquals("SoonWon", a.getHeader("agent"));
		assertEquals("t1", a.getHeader("X-Token"));
		assertEquals("1", a.getHeader("X-N"));

		TestApp.route(server);
		// A path without a host is resolved on NetUtil's base host, which route redirects to this
		// server.
		assertEquals("two", NetUtil.get("api/list"));
		assertEquals("/api/list", server.takeRequest().getPath());
	}

	@Test
	public void postSendsFormAndJsonBodies() throws Exception {
		for (int i = 0; i < 3; i++)
			server.enqueue(new MockResponse().setBody("ok"));
		// Each pair splits at its first "=", so a=1=2 keeps 1=2 as the value. A pair with an empty
		// name or with no "=" is dropped. Values are percent-encoded, with a space written as %20.
		assertEquals("ok", NetUtil.post(url("/f"), "a=1=2&=x&flag&b=c d"));
		assertEquals("a=1%3D2&b=c%20d", server.takeRequest().getBody().readUtf8());
		// A JSON object given to postx is sent as form fields.
		assertEquals("ok", NetUtil.postx(url("/f"), "{\"n\":\"v\"}", null));
		assertEquals("n=v", server.takeRequest().getBody().readUtf8());
		assertEquals("ok", NetUtil.postJson(url("/j"), "{\"n\":1}"));
		RecordedRequest json = server.takeRequest();
		assertEquals("application/json; charset=utf-8", json.getHeader("Content-Type"));
		assertEquals("{\"n\":1}", json.getBody().readUtf8());
	}

	@Test
	public void multipartCarriesTheFields() throws Exception {
		File file = File.createTempFile("upload", ".txt");
		Files.write(file.toPath(), "file body".getBytes("UTF-8"));
		server.enqueue(new MockResponse().setBody("ok"));
		String spec = "{\"name\":\"doc\",\"filename\":\"a.txt\",\"path\":\"" + file.getPath() + "\"}";
		assertEquals("ok", NetUtil.post(url("/m"), "k=v", spec, null));
		String body = server.takeRequest().getBody().readUtf8();
		// A plain field gets its own part with its length, and the file part takes its name and
		// filename from the spec.
		assertTrue(body.contains("name=\"k\"\r\nContent-Length: 1\r\n\r\nv"));
		assertTrue(body.contains("name=\"doc\"; filename=\"a.txt\""));
		assertTrue(body.contains("file body"));
		file.delete();
	}

	@Test
	public void cookiesAreKeptPerHost() throws Exception {
		server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=42; Path=/"));
		server.enqueue(new MockResponse().addHeader("Set-Cookie", "theme=dark; Path=/"));
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse());
		NetUtil.get(url("/login"));
		server.takeRequest();
		NetUtil.get(url("/me"));
		assertEquals("sid=42", server.takeRequest().getHeader("Cookie"));
		// a later cookie joins the session's
		NetUtil.get(url("/me"));
		// The newer cookie comes first in the header.
		assertEquals("theme=dark; sid=42", server.takeRequest().getHeader("Cookie"));
		NetUtil.get("http://127.0.0.1:" + server.getPort() + "/me");
		assertNull(server.takeRequest().getHeader("Cookie"));
	}
}
