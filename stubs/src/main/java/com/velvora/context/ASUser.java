/*
 * Stand-in for the vendor runtime's user context: a user and the name of the organisation the
 * user belongs to, read through the JBO stand-in from USER_INFO(UserID, UserName, BelongOrg) and
 * ORG_INFO(OrgID, OrgName).
 */
package com.velvora.context;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;

public class ASUser {

	private final String userName;
	private final String orgName;

	private ASUser(String userName, String orgName) {
		this.userName = userName;
		this.orgName = orgName;
	}

	/** The user, null when there is no such user. */
	public static ASUser getUser(String userId) throws JBOException {
		if (userId == null)
			return null;
		BizObject u = JBOFactory.createBizObjectQuery("jbo.sys.USER_INFO", "UserID=:UserID").setParameter("UserID", userId)
				.getSingleResult(false);
		if (u == null)
			return null;
		String org = u.getString("BelongOrg");
		BizObject o = org == null ? null
				: JBOFactory.createBizObjectQuery("jbo.sys.ORG_INFO", "OrgID=:OrgID").setParameter("OrgID", org).getSingleResult(false);
		return new ASUser(u.getString("UserName"), o == null ? null : o.getString("OrgName"));
	}

	public String getUserName() {
		return userName;
	}

	public String getOrgName() {
		return orgName;
	}
}
