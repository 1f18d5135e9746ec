/*
 * Reads msgframe.xml from the classpath root once, eagerly during class initialisation, and builds
 * one SubjectModel per configured destination, keyed by destination name. Every SubjectModel gets
 * the same global name-server address. Callers reach the parsed configuration through getCfg and a
 * destination through findDestination.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.asiainfo.msgframe.MsgframeDocument;
import com.asiainfo.msgframe.MsgframeDocument.Msgframe;
import com.asiainfo.msgframe.MsgframeDocument.Msgframe.Destinations.Destination;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息服务配置：类路径下的msgframe.xml，进程内只读取一次
 */
public class ContainerModel {
	private final static ContainerModel INSTANCE = new ContainerModel();

	private final Msgframe cfg;
	private final Map<String, SubjectModel> subjects = new HashMap<String, SubjectModel>();

	private ContainerModel() {
		try {
			// A parse failure is thrown from class initialisation, so the first use of
			// ContainerModel fails.
			cfg = MsgframeDocument.Factory.parse(ContainerModel.class.getResourceAsStream("/msgframe.xml")).getMsgframe();
		} catch (Exception e) {
			throw new IllegalStateException("读取配置文件msgframe.xml出现异常", e);
		}
		for (Destination destination : cfg.getDestinations().getDestinationArray()) {
			// Destinations with the same name overwrite each other; the last one wins.
			subjects.put(destination.getName(), new SubjectModel(destination, cfg.getGlobalCfg().getNamesrvAddr()));
		}
	}

	public static ContainerModel getInstance() {
		return INSTANCE;
	}

	public Msgframe getCfg() {
		return cfg;
	}

	public SubjectModel findDestination(String topicName) throws MsgFrameClientException {
		SubjectModel subject = subjects.get(topicName);
		// Throws rather than returning null, so callers need no null check.
		if (null == subject) {
			throw new MsgFrameClientException("找不到主题的配置，主题名称：" + topicName);
		}
		return subject;
	}
}
