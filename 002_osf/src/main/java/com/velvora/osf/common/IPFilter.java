/*
 * Admits a request only when the client address from the current OperationContext matches at least
 * one configured rule. A rule may also be restricted to listed client system ids. The constructor
 * reads the rules once from a properties file, and addRegex turns each into a regex and stores it
 * in validList. beforeExecuteService tests the rules in order and remembers each verdict per
 * address and channel.
 */
package com.velvora.osf.common;

import com.velvora.are.ARE;
import com.velvora.are.lang.OperationContext;
import com.velvora.are.lang.StringX;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.server.StringPayloadServerListener;
import com.velvora.osf.tool.ResourceLoader;
import com.velvora.osf.tool.Tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class IPFilter implements StringPayloadServerListener{

	/**
	 * Any failure here, including a missing regexs property or a pattern that does not compile, is
	 * reported as S0066 with the file path.
	 */
	public IPFilter() throws OSFException {
		String file = ARE.getProperty("IPFilterConfigFile", "${CONFDIR}/osfconfig/ipfilter.properties");
		InputStream in = null;
		try {
			Properties p = new Properties();
			in = ResourceLoader.getAsStream(file);
			p.load(in);
			String javaRegex = p.getProperty("javaRegex", "false");
			boolean useJavaRegex = Boolean.parseBoolean(javaRegex);
			
			String regexList = p.getProperty("regexs", "");
			if(StringX.isEmpty(regexList)){
				throw new Exception("No regexs  property");
			}
			String[] regs = StringX.parseArray(regexList);
			for(String reg : regs){
				addRegex(reg, useJavaRegex);
			}
		} catch (Exception e) {
			throw new OSFException(OSFException.S0066_IP_FILTER_CONFIG, file);
		}finally{
			Tools.tryClose(in);
		}
	}
	
	//////////////////////////////////////////////第二个是clientSystemId,没有则为任意
	private List<List<String>> validList = new ArrayList<>();
	/**
	 * Verdicts are keyed by address followed by channel and are never evicted. A rule added later
	 * through addRegex therefore does not alter a key that is already cached. A null channel
	 * becomes the text "null" in the key.
	 */
	private Map<String,Boolean> cache = new ConcurrentHashMap<>();
	
	
	@Override
	public void beforeExecuteService(OsfServiceMessage<?> originalRequest, OsfServiceMessage<?> handledRequest,
			OSFContext context) throws OSFException {
		OperationContext operationContext = OperationContext.getContext().get();
		String ip = operationContext.getClientAddress();
		String channel = handledRequest.getSysHead().getClientSystemId();
				
		if(ip == null){
			throw new OSFException(OSFException.S0063_IP_IS_NULL);
		}
		String key = ip + channel;
		Boolean passed = cache.get(key);
		if (passed == null) {
			// 没有找到，重新计算
			for (List<String> regexConfig : validList) {
				if (check(regexConfig, channel, ip)) {
					// 一条通过，即全部通过
					passed = true;
					break;
				}
			}
			if(passed==null)passed = false;
			cache.put(key, passed); // 保存
		}
		if(!passed){
			throw new OSFException(OSFException.S0064_IP_NOT_MATCH);
		}
	}
	/**
	 * String.matches is used, so the rule must cover the whole address. When a second element is
	 * present, the channel must also appear exactly in its comma list, and a null channel never
	 * does.
	 */
	private boolean check(final List<String> regexConfig, String channel, String ip){
		String regex=regexConfig.get(0);
		boolean result = ip.matches(regex);
		if (result && regexConfig.size() == 2) {
			String[] channels = regexConfig.get(1).split("\\,");
			result = Arrays.asList(channels).contains(channel);
		}
		return result;
	}
	
	/**
	 * Backslash is escaped first so that backslashes added for later characters are not doubled.
	 * Then * becomes .*, so 192.168.1.* turns into 192\.168\.1\..* and matches 192.168.1.25.
	 */
	private String escape(String keyword) {
		// 转反正则
		String[] metaChars = { "\\", "$", "(", ")", "+", ".", "[", "]", "?", "^", "{", "}", "|" };
		for (String key : metaChars) {
			if (keyword.contains(key)) {
				keyword = keyword.replace(key, "\\" + key);
			}
		}
		return keyword.replace("*", ".*");
	}
	public void addRegex(String validString, boolean javaRegex) throws OSFException {
		try {
			List<String> list = new ArrayList<>();
			String[] parts = StringX.parseArray(validString);
			if(parts.length ==2){
				list.add(parts[0]);
				list.add(parts[1]);
			}else{
				list.add(validString);
			}
			String regex = list.get(0);
			
			// Without javaRegex the rule is a literal with * wildcards. Either way, compiling it
			// here makes a bad pattern fail at load time rather than on a request.
			if (!javaRegex) {
				regex = escape(regex);
				list.set(0, regex);
				Pattern.compile(regex); // 验证是否正规
			} else {
				Pattern.compile(regex); // 验证是否正规
			}
			
			validList.add(list);
		} catch (PatternSyntaxException e) {
			throw new OSFException(OSFException.S0065_IP_REGEX_ERROR, validString+"   javaRegex="+javaRegex);
		}
	}

}
