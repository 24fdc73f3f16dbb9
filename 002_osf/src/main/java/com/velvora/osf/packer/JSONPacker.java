/*
 * Converts service messages to and from JSON text. pack encodes the message with one of two
 * encoders, chosen by the service metadata's version2 flag or, without metadata, by the server
 * model. It then decodes the text back into a tree, lifts each head's exFields entries up into the
 * head, and encodes it again. unpack finds the service code, builds an empty request message from
 * its metadata, and copies sysHead and appHead field by field through unpackSysHead and
 * unpackAppHead, then copies the body. Failures other than OSFException become error 30, carrying
 * the original message only when the config exposes it.
 */
package com.velvora.osf.packer;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.Element;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonArray;
import com.velvora.are.lang.json.JsonDecoder;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonEncoder;
import com.velvora.are.lang.json.JsonObject;
import com.velvora.are.util.json.JSONEncoder;
import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.manager.OSFManager;
import com.velvora.osf.message.AppHead;
import com.velvora.osf.message.BaseServiceMessage;
import com.velvora.osf.message.FilterField;
import com.velvora.osf.message.OrderField;
import com.velvora.osf.message.OsfJsonObject;
import com.velvora.osf.message.StrictJSONObject;
import com.velvora.osf.message.SysHead;
import com.velvora.osf.tool.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class JSONPacker implements StringPayloadPacker{
	public String pack(OsfServiceMessage<?> message,OSFContext session)throws OSFException {

		String result = null;

		try {
			ServiceMeta meta = message.serviceMeta();
			// With no metadata on the message, the server model's flag decides which encoder runs.
			boolean version2 = (meta == null)?session.getServerModel().isVersion2():meta.isVersion2();
			String firstPass = version2? 
					JsonEncoder.encode(message):
					JSONEncoder.encode(message);

			// Decoding the first pass into a tree lets the heads be edited before the final
			// encode; the cast requires the encoded message to be a JSON object.
			JsonObject jsonMessage = (JsonObject)JsonDecoder.decode(firstPass);

			// flatten the extension fields into the heads
			JsonObject appHead = (JsonObject)jsonMessage.getValue("appHead");
			// A message without appHead or sysHead fails here with a NullPointerException, which
			// the catch below turns into error 30.
			JsonObject exFields = (JsonObject)appHead.getValue("exFields");
			if(exFields!=null)
				for(JsonElement ele:exFields.elementList()){
	        		appHead.putElement(ele);
	        	}
	        // Runs whether or not exFields existed, so the output never carries an exFields key in
	        // either head.
	        appHead.remove("exFields");
			
			JsonObject sysHead = (JsonObject)jsonMessage.getValue("sysHead");
			JsonObject exSysFields = (JsonObject)sysHead.getValue("exFields");
			if(exSysFields!=null)
		        for(JsonElement ele:exSysFields.elementList()){
		        	sysHead.putElement(ele);
		        }
			sysHead.remove("exFields");
			
		       result = JsonEncoder.encode(jsonMessage);
			

		} catch (Exception e) {
			// When original errors are not exposed, the wrapped message is just "JSON pack " with
			// nothing after it.
			String exMsg = OSFManager.getOSFConfig().isOriginalErrorExposed() ? e.getMessage() : "";
			throw new OSFException(30, e, new Object[] { "JSON pack " + exMsg });
		}
		return result;
	    
	  }

	  public OsfServiceMessage<?> unpack(String jsonStr,OSFContext session)throws OSFException {
		 
		  try {
			  // Thrown as a plain Exception so the catch below reports it as error 30.
			  if (StringX.isEmpty(jsonStr)) {
				  throw new Exception("empty string");
			  }

			JsonObject jsonMessage = (JsonObject)JsonDecoder.decode(jsonStr);

			// A service id already set on the context takes priority, and the payload's sysHead is
			// consulted only when that id is empty.
			String code = session.getServiceId();
			JsonObject jsonSysHead = (JsonObject)jsonMessage.getValue("sysHead");
			if (StringX.isEmpty(code)) {
				if(jsonSysHead==null){
					code = session.getServiceId();
				}else{
					// serviceCode is tried first, and serviceName only when serviceCode is empty.
					code = (String)jsonSysHead.getValue("serviceCode");
					if (StringX.isEmpty(code)) {
						code = (String)jsonSysHead.getValue("serviceName");
					}
				}
				
				// Only a null code is rejected here, for example when sysHead has neither
				// serviceCode nor serviceName; an empty string goes on to the metadata lookup.
				if (code == null) {
					throw new OSFException(41);
				}
			}
			ServiceMeta meta = ServiceManager.getServiceMeta(code);
			if (meta == null) {
				throw new OSFException(42, code);
			}

			// The new message starts from the metadata's defaults, so head fields missing from the
			// payload keep those values.
			OsfServiceMessage<?> serviceMessage = BaseServiceMessage.createRequestMessage(meta);
			if (jsonSysHead != null) {
				unpackSysHead(serviceMessage.getSysHead(),jsonSysHead, meta.isVersion2());
			}
			
			
			JsonObject jsonAppHead = (JsonObject)jsonMessage.getValue("appHead");
			if (jsonAppHead != null) {
				unpackAppHead(serviceMessage.getAppHead(), jsonAppHead, meta.isVersion2());
			}
			
			
			if (meta.isVersion2()) {
				OsfJsonObject body = (OsfJsonObject)serviceMessage.getBody();
				// The incoming body is copied only when the message's body object exists and
				// already holds at least one element; otherwise the payload's body is ignored.
				if ((body != null) && (body.size() > 0)) {

					JsonObject jsonBody = (JsonObject)jsonMessage.getValue("body");
					if (jsonBody != null)
						body.setValue(jsonBody);
				}
			}else {
				StrictJSONObject body = (StrictJSONObject)serviceMessage.getBody();
				if ((body != null) && (body.size() > 0)) {
					JsonObject jsonBody = (JsonObject)jsonMessage.getValue("body");
					if (jsonBody != null) {
						// The old-style body needs the tree converted by Tools.toJSONObject before
						// it can be set.
						body.setValue(Tools.toJSONObject(jsonBody));
					}
				}
			}
			
			return serviceMessage;
		} catch (OSFException e) {
			// Rethrown as is, so codes such as 41 and 42 are not rewrapped as error 30.
			throw e;
		} catch (Exception e) {
			String exMsg = OSFManager.getOSFConfig().isOriginalErrorExposed() ? e.getMessage() : "";
			throw new OSFException(30, e, new Object[] { "JSON unpack " + exMsg });
		}
	  }
	  
	  /**
	   * Each known key is copied only when present and not JSON null, so absent keys leave the
	   * head's existing values untouched.
	   */
	  protected void unpackSysHead(SysHead<?> sysHead,JsonObject jsonHead, boolean isNewJson){
		  JsonElement e=null;

	      if (((e = jsonHead.getElement("serviceCode")) != null) && (!e.isNull())) {
	        sysHead.setServiceCode((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("serviceName")) != null) && (!e.isNull())) {
	        sysHead.setServiceName((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("clientSystemId")) != null) && (!e.isNull())) {
	        sysHead.setClientSystemId((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("serverSystemId")) != null) && (!e.isNull())) {
	        sysHead.setServerSystemId((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("serviceMode")) != null) && (!e.isNull())) {
	        // serviceMode is read as an int, and requestTime and responseTime go through
	        // parseDate, which may yield null.
	        sysHead.setServiceMode(e.getInt());
	      }
	      if (((e = jsonHead.getElement("requestTime")) != null) && (!e.isNull())) {
	        sysHead.setRequestTime(parseDate(e));
	      }
	      if (((e = jsonHead.getElement("responseTime")) != null) && (!e.isNull())) {
	        sysHead.setResponseTime(parseDate(e));
	      }
	      if (((e = jsonHead.getElement("terminalAddress")) != null) && (!e.isNull())) {
	        sysHead.setTerminalAddress((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("terminalType")) != null) && (!e.isNull())) {
	        sysHead.setTerminalType((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("clientLocale")) != null) && (!e.isNull())) {
	        sysHead.setClientLocale((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("orgId")) != null) && (!e.isNull())) {
	        sysHead.setOrgId((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("userId")) != null) && (!e.isNull())) {
	        sysHead.setUserId((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("responseCode")) != null) && (!e.isNull())) {
	        sysHead.setResponseCode((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("responseMessage")) != null) && (!e.isNull())) {
	        sysHead.setResponseMessage((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("operationId")) != null) && (!e.isNull())) {
	        sysHead.setOperationId((String)e.getValue());
	      }
	      // The whole head object, keys already mapped above included, is also stored as the
	      // head's exFields in the form the message version uses.
	      if(isNewJson){
	    	  ((OsfJsonObject)sysHead.getExFields()).setValue(jsonHead);
	      }else {
	    	  ((StrictJSONObject)sysHead.getExFields()).setValue(Tools.toJSONObject(jsonHead));
	      }
	  }
	  
	  protected void unpackAppHead(AppHead<?> appHead,JsonObject jsonHead, boolean isNewJson) {
		JsonElement e=null;

	      if (((e = jsonHead.getElement("requestSerialNo")) != null) && (!e.isNull())) {
	        appHead.setRequestSerialNo((String)e.getValue());
	      }
	      // The key is matched exactly as spelled here, with a lowercase "no".
	      if (((e = jsonHead.getElement("responseSerialno")) != null) && (!e.isNull())) {
	        appHead.setResponseSerialno((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("serviceType")) != null) && (!e.isNull())) {
	        appHead.setServiceType(e.getInt());
	      }
	      if (((e = jsonHead.getElement("reversalSerialNo")) != null) && (!e.isNull())) {
	        appHead.setReversalSerialNo((String)e.getValue());
	      }
	      if (((e = jsonHead.getElement("summaryFlag")) != null) && (!e.isNull())) {
	        appHead.setSummaryFlag(e.getInt());
	      }
	      if (((e = jsonHead.getElement("firstRow")) != null) && (!e.isNull())) {
	        appHead.setFirstRow(e.getInt());
	      }
	      if (((e = jsonHead.getElement("maxRows")) != null) && (!e.isNull())) {
	        appHead.setMaxRows(e.getInt());
	      }
	      if (((e = jsonHead.getElement("totalRows")) != null) && (!e.isNull())) {
	        appHead.setTotalRows(e.getInt());
	      }
	      if (((e = jsonHead.getElement("returnRows")) != null) && (!e.isNull())) {
	        appHead.setReturnRows(e.getInt());
	      }
	      
	      // type 5 is a JSON array
	      JsonElement eleSummaryFields = jsonHead.getElement("summaryFields");
	      if((eleSummaryFields!=null)&&(eleSummaryFields.getType()==5)){
	    	JsonArray fields  = (JsonArray)eleSummaryFields.getJson();
	        if(fields!=null){
	        	List<DataElement> summaryFields = appHead.getSummaryFields();
	        	for(int i=0;i<fields.size();i++){
	        		// Each array item must be a JSON object; only its name is read, and the
	        		// summary value starts at 0.0.
	        		JsonObject dataElementJson = (JsonObject)fields.getElement(i).getValue();
		        	String name = (String)dataElementJson.getValue("name");

		        	DataElement de = DataElement.valueOf(name,0.0);
		        	 // Items are appended to the head's existing list, not replacing it.
		        	 summaryFields.add(de);
	        	}
	        }
	      }
	      
	      JsonElement eleFilterFields = jsonHead.getElement("filterFields");
	      if((eleFilterFields!=null)&&(eleFilterFields.getType()==5)){
	    	  JsonArray fields  = (JsonArray)eleFilterFields.getValue();
	    	  if(fields!=null){
	    		  List<FilterField> filterFields = appHead.getFilterFields();
		          for(int i=0;i<fields.size();i++){
		        	  JsonObject dataElementJson = (JsonObject)fields.getElement(i).getValue();
		        	  String name = (String)dataElementJson.getValue("name");
		        	  String startValue =  (String)dataElementJson.getValue("startValue");
		        	  String endValue = (String)dataElementJson.getValue("endValue");
		        	  // startValue and endValue are cast to String and option is read as an int,
		        	  // so each filter item must use those types.
		        	  int option = dataElementJson.getInt("option");
		        	  FilterField filterField = new FilterField(name,startValue,endValue,option);
		        	  filterFields.add(filterField);
		          }
	    	  }
	      }
	      
	      JsonElement eleSortFields = jsonHead.getElement("orderFields");
	      if((eleSortFields!=null)&&(eleSortFields.getType()==5)){
	    	 Json fields = (Json)eleSortFields.getValue();
	        if( fields!=null){
	        	 List<OrderField> orderFields = appHead.getOrderFields();
	        	for(int i=0;i<fields.size();i++){
	        		JsonObject dataElementJson = (JsonObject)fields.getElement(i).getValue();
		        	String name = (String)dataElementJson.getValue("name");
		        	Boolean asc = (Boolean)dataElementJson.getValue("asc");
		        	// A missing asc means ascending, so {"name":"amt"} gives OrderField("amt",
		        	// true).
		        	if(asc==null){
		        		asc = true;
		        	}
		        	OrderField orderField = new OrderField(name,asc);
		        	orderFields.add(orderField);
	        	}
	       }
	    }
	      // Same exFields handling as unpackSysHead: the full appHead object is kept alongside the
	      // mapped fields.
	      if(isNewJson){
	    	  ((OsfJsonObject)appHead.getExFields()).setValue(jsonHead);
	      }else {
	    	  ((StrictJSONObject)appHead.getExFields()).setValue(Tools.toJSONObject(jsonHead));
	      }
		
	  }
	  
	  /**
	   * Returns null for a null string or for text that neither pattern can parse.
	   */
	  private Date parseDate(Element e) { 
		String s = (String)e.getValue();
		
		if (s == null)
			return null;

		String df = ServiceManager.getOSFConfig().getDateTimeFormat();
		
		try {
			// A new SimpleDateFormat for each call keeps no formatter state shared between
			// threads, as SimpleDateFormat instances are not thread-safe.
			return new SimpleDateFormat(df).parse(s);
		} catch (ParseException e1) {
			// Fallback pattern tried only after the configured pattern fails.
			String df2 = "yyyy-MM-dd HH:mm:ss";
			try {
				return new SimpleDateFormat(df2).parse(s);
			} catch (ParseException e2) {
				// The warning names only the configured pattern, not the fallback, and the method
				// then returns null.
				ARE.getLog(this.getClass()).warn("can not cast[" + s +"][" + df + "]");
			}
		} 
		return null;
	}
}
