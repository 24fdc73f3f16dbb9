/*
 * Builds the view configuration for one dono as a JSON object of the form {"ow": {...}} and sets
 * it as the body of the outgoing message. getOWObj queries three DAOs, and each list that comes
 * back non-null is added under fields, groups or valids. Validation rows pass through
 * parseFieldValid, which keeps only JsRule rows. It resolves each row's message and rule through
 * getMsg and getRule, where a value written as {name} is replaced by the row's attribute of that
 * name.
 */
package com.velvora.osf.ow.service;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.are.log.Log;
import com.velvora.osf.ExecuteResult;
import com.velvora.osf.common.BizException;
import com.velvora.osf.message.ServiceMessage2;
import com.velvora.osf.ow.dao.AWEColValidDao;
import com.velvora.osf.ow.dao.AWEGroupDao;
import com.velvora.osf.ow.dao.AWELibraryDao;

import java.util.List;

public class OWViewService { 
	
	private Log log = ARE.getLog(this.getClass()); 


    public ExecuteResult getOWObj(ServiceMessage2 smIn,ServiceMessage2 smOut) throws Exception{
        String dono=(String)smIn.getBody().getValue("dono");
        if(StringX.isEmpty(dono)){
            throw new BizException(1003,new Object[]{"OWService.getOWObj","dono"});
        }
        Json root=Json.createObject().putElement("ow", Json.createObject());
        Json ow=(Json)root.getValue("ow");

        //获取字段配置
        AWELibraryDao ld=new AWELibraryDao();
        List<BizObject> fields=ld.findByDono(dono);
        if(fields!=null) {
        	ow.putElement("fields", Json.createArray(fields,null));
        }

        //获取分组配置
        AWEGroupDao gd=new AWEGroupDao();
        List<BizObject> groups = gd.findByDono(dono);
        if(groups!=null) {
        	ow.putElement("groups", Json.createArray(groups,null));
        }

        //获取校验基础配置
        AWEColValidDao vd=new AWEColValidDao();
        List<BizObject> tvalids =vd.findByDono(dono);
        // valids is created up front but attached only when the DAO returns a list, so no rows
        // gives an empty array and a null list gives no valids key at all.
        Json valids=Json.createArray();
        if(tvalids!=null){
        	for(BizObject obj:tvalids){
        		parseFieldValid(obj, valids);
        	}
        	ow.putElement("valids", valids); 
        }
        
        smOut.getBody().setValue((JsonObject)root);
        return ExecuteResult.createResult();
    }
    
    protected void parseFieldValid(BizObject obj, Json valids) throws Exception{
		String vt = obj.getAttribute("validatortype").getString();
		if("JsRule".equalsIgnoreCase(vt)){
			String sMsg = getMsg(obj);//获取错误提示信息，若存在{}代表取得value为key的值
			String sRule = getRule(obj);//获取校验规则，若存在{}代表取得value为key的值
			if(StringX.isEmpty(sRule)){return;}
			Json result = Json.createObject();
			result.putElement("fieldName",  obj.getAttribute("colname").getString());
			result.putElement("msg", sMsg);
			result.putElement("rule", sRule);
			valids.putElement(result);
		}
    }
    
    private String getMsg(BizObject obj) throws JBOException{
    	String msg ;
    	try{
    		msg = obj.getAttribute("errmsg").getString();
    		// A blank errmsg defaults to {PARAM2}, which the brace step below turns into a read of
    		// the PARAM2 attribute.
    		if(msg == null || msg.trim().length() == 0){
    			msg = "{PARAM2}";
    		}
    		msg = msg.trim();
    		if(msg.startsWith("{") && msg.endsWith("}")){
    			msg = msg.substring(1, msg.length()-1);
    			msg = obj.getAttribute(msg).getString();
    		}
    	}catch(JBOException be){
    		log.error(be);
    		msg = obj.getAttribute("param2").getString();
    	}
    	return msg;
    }
    
    private String getRule(BizObject obj) throws JBOException{
    	String sRule ;
    	try{
    		sRule = obj.getAttribute("regular").getString();
    		if(sRule == null || sRule.trim().length() == 0){
    			sRule = "";
    		}
    		sRule = sRule.trim();
    		// Example: a regular of " {param3} " is trimmed to {param3}, and the rule becomes the
    		// value of the param3 attribute; a blank regular stays empty, so parseFieldValid drops
    		// the row.
    		if(sRule.startsWith("{")  && sRule.endsWith("}")){
    			sRule = sRule.substring(1, sRule.length()-1);
    			sRule = obj.getAttribute(sRule).getString();
    		}
    	}catch(JBOException be){
    		log.error(be);
    		sRule = "";
    	}
    	return sRule;
    }
    
}
