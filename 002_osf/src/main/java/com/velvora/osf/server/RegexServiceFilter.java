/*
 * Accepts a service when its named attribute matches the regex. String.matches needs the whole
 * value to match, so "pay.*" accepts "payment" but not "prepay". A missing attribute yields
 * nullAcceptted, false by default.
 */
package com.velvora.osf.server;

import com.velvora.osf.OSFException;
import com.velvora.osf.ServiceMeta;

/**
 * 如果服务的某个属性满足正则表达式的，就接受。
 */
public class RegexServiceFilter implements ServiceFilter {
	private String attributeName;
	private String regex;
	private boolean nullAcceptted = false;

	@Override
	public boolean accept(ServiceMeta meta) throws OSFException {
		// Both settings must be set before accept is called; otherwise it throws error 50.
		if(attributeName == null) {
			throw new OSFException(50, "attributeName不能为空");
		}
		if(regex == null) {
			throw new OSFException(50, "regex不能为空");
		}
		try {
			String attributeValue = meta.getAttribute(attributeName);
			if(attributeValue == null) {
				return nullAcceptted;
			}else {
				return attributeValue.matches(regex);
			}
		}catch(Exception e) {
			throw new OSFException(50, "匹配时发生错误");
		}
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public boolean isNullAcceptted() {
		return nullAcceptted;
	}

	public void setNullAcceptted(boolean nullAcceptted) {
		this.nullAcceptted = nullAcceptted;
	}

}
