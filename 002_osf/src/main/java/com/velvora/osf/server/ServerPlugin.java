/*
 * Lifecycle hooks for a ServerModel: initialization receives the model and its Properties, and
 * destruction receives the model.
 */
package com.velvora.osf.server;

import com.velvora.osf.OSFException;

import java.util.Properties;

/**
 * 服务端插件
 */
public interface ServerPlugin {
	void onServerInit(ServerModel serverModel, Properties props) throws OSFException;

	void onServerDestroy(ServerModel serverModel) throws OSFException;
}
