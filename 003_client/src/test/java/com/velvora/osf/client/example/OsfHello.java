package com.velvora.osf.client.example;

import com.velvora.are.bm.ServiceMessage;
import com.velvora.are.lang.json.Json;
import com.velvora.osf.client.HttpClient;
import com.velvora.osf.client.OSFClient;
import com.velvora.osf.client.SocketClient;

/**
 * The README example: calls osf.management.getServiceList of the running program once through
 * HttpClient and once through SocketClient. Arguments: the HTTP url of the service servlet and the
 * socket url, e.g. http://localhost:8080/velvora/service socket://localhost:9090
 */
public class OsfHello {
	public static void main(String[] args) throws Exception {
		HttpClient http = new HttpClient();
		http.setUrl(args[0]);
		SocketClient socket = new SocketClient();
		socket.setUrl(args[1]);
		for (OSFClient client : new OSFClient[] { http, socket }) {
			ServiceMessage<?> res = client.callService(client.createRequestMessage("osf.management.getServiceList", Json.createObject()));
			String body = String.valueOf(res.getBody());
			System.out.println(client.getClass().getSimpleName() + ": responseCode=" + res.getSysHead().getResponseCode()
					+ " body=" + body.substring(0, Math.min(100, body.length())) + "...");
		}
	}
}
