/*
 * Looks up code-table entries through CodeBos on behalf of service callers. Each method first
 * checks that its required body fields are not empty, and otherwise throws BizException 1003 with
 * the method name and the missing field. It then runs one query in the caller's transaction and
 * puts the result into the output body, under "codelist" for lists or "code" for a single item.
 * The methods are independent of one another and keep no state.
 */
package com.velvora.app.als.system;

import com.velvora.app.als.bos.CodeBos;
import com.velvora.are.A3Exception;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.StringX;
import com.velvora.osf.ExecuteResult;
import com.velvora.osf.OSFContext;
import com.velvora.osf.common.BizException;
import com.velvora.osf.message.ServiceMessage2;

import java.util.List;

public class CodeService {
	
	/**
	 * 输入参数：codeNo 代码号
	 * @param tx
	 * @param smIn
	 * @param smOut
	 * @return
	 * @throws A3Exception
	 */
	@SuppressWarnings("unchecked")
	public ExecuteResult getCodeList(JBOTransaction tx, ServiceMessage2 smIn,ServiceMessage2 smOut) throws A3Exception{
		String codeNo = smIn.getBody().getString("codeNo");
		if(StringX.isEmpty(codeNo)){
			// Error 1003 carries the method name and the missing field, so the caller can tell
			// which input was empty.
			throw new BizException(1003,"CodeService.getCodeList","codeNo");
		}
		// The list is put into the output as returned, under "codelist", the same key used by
		// getCodeItemList and getCodeListBySortNo.
		List<BizObject> boList = new CodeBos().findByCodeNo(tx, codeNo);
		smOut.getBody().putElement("codelist", boList); //装载到输出对象中
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "获取成功");
	}

	/**
	 * 输入参数：codeNo 代码号 itemNo 代码项编号
	 * 返回信息：ExecuteResult 返回值
	 * @param tx
	 * @param smIn
	 * @param smOut
	 * @return
	 * @throws A3Exception
	 */
	public ExecuteResult getCodeItem(JBOTransaction tx, ServiceMessage2 smIn,ServiceMessage2 smOut) throws A3Exception{
		String codeNo = smIn.getBody().getString("codeNo");
		String itemNo = smIn.getBody().getString("itemNo");
		
		if(StringX.isEmpty(codeNo)){
			throw new BizException(1003,"CodeService.getCodeItem","codeNo");
		}
		// An item needs both keys because it is identified by code number plus item number within
		// that code.
		if(StringX.isEmpty(itemNo)){
			throw new BizException(1003,"CodeService.getCodeItem","itemNo");
		}
		// The single item goes out under "code" rather than "codelist", so callers read a single
		// object here instead of a list.
		BizObject bo = new CodeBos().getCodeItem(tx, codeNo, itemNo);
		smOut.getBody().putElement("code", bo);
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "获取成功");
	}

	/**
	 * 输入参数：codeNo 代码号 fieldLike 数据库查询字段 likeValue 查询值 
	 * @param tx
	 * @param smIn
	 * @param smOut
	 * @return
	 * @throws A3Exception
	 */
	@SuppressWarnings("unchecked")
	public ExecuteResult getCodeItemList(JBOTransaction tx, ServiceMessage2 smIn,ServiceMessage2 smOut) throws A3Exception{
		String codeNo = smIn.getBody().getString("codeNo");
		String fieldLike = smIn.getBody().getString("fieldLike");
		String likeValue = smIn.getBody().getString("likeValue");
		if(StringX.isEmpty(codeNo)){
			throw new BizException(1003,"CodeService.getCodeItemList","codeNo");
		}
		// fieldLike names the field to match and likeValue the value to match it with; both are
		// passed unchanged to findByItemLike.
		if(StringX.isEmpty(fieldLike)){
			throw new BizException(1003,"CodeService.getCodeItemList","fieldLike");
		}
		if(StringX.isEmpty(likeValue)){
			throw new BizException(1003,"CodeService.getCodeItemList","likeValue");
		}
		
		List<BizObject> boList = new CodeBos().findByItemLike(tx, codeNo, fieldLike, likeValue);
		smOut.getBody().putElement("codelist", boList);
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "获取成功");
	}
	
	/**
	 * 輸入參數：codeNo 代码号 sortNo 排序号
	 * @param tx
	 * @param smIn
	 * @param smOut
	 * @return
	 * @throws A3Exception
	 */
	@SuppressWarnings("unchecked")
	public ExecuteResult getCodeListBySortNo(JBOTransaction tx, ServiceMessage2 smIn, ServiceMessage2 smOut) throws A3Exception {
		String codeNo = smIn.getBody().getString("codeNo");
		String sortNo = smIn.getBody().getString("sortNo");

		if(StringX.isEmpty(codeNo)){
			throw new BizException(1003,"CodeService.getCodeListBySortNo","codeNo");
		}
		if(StringX.isEmpty(sortNo)){
			throw new BizException(1003,"CodeService.getCodeListBySortNo","sortNo");
		}
		
		// The user locale from the current OSF context is passed on as a third argument alongside
		// codeNo and sortNo.
		String language = OSFContext.getContext().getUserLocale();
		List<BizObject> boList = new CodeBos().findByCodeNoAndSortNo(tx, codeNo, sortNo, language);
		smOut.getBody().putElement("codelist", boList);
		return ExecuteResult.createResult(ExecuteResult.OK_CODE, "获取成功");
	}
}
