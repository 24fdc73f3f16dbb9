/*
 * Keeps export task status as rows of the jbo.awe.TASK_INFO business object. newStatus creates the
 * row and a unique zip path in a per-user folder, and updateStatus later sets the finish flag and
 * end time. findByUserId and getStatus read rows back into ExportStatus objects. SERIALNO serves
 * as the task id, FINISHFLAG as the status and ACTIONPARAM as the zip path.
 */
package com.velvora.osf.ow.service.exports;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.awe.util.DateXHelp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ExportDBStatusAction extends ExportStatusAction {
    public static final String DS="als";
    public static final String MANAGER="jbo.awe.TASK_INFO";


    @Override
    public List<ExportStatus> findByUserId(String userId) throws JBOException {
        List<ExportStatus> result=new ArrayList<ExportStatus>();
        // Tasks are listed newest first by start time; a null result list gives an empty list
        // rather than null.
        List<BizObject> list= JBOFactory.createBizObjectQuery(MANAGER,"DOUSERID=:userId order by STARTTIME desc").setParameter("userId",userId).getResultList(false);
        if(list==null){
            return result;
        }
        for(BizObject bo : list){
            ExportStatus s =new ExportStatus();
            s.setTaskId(bo.getAttribute("SERIALNO").getString());
            s.setStatus(bo.getAttribute("FINISHFLAG").getString());
            s.setEndTime(bo.getAttribute("TRUEENDTIME").getString());
            s.setStartTime(bo.getAttribute("STARTTIME").getString());
            s.setPath(bo.getAttribute("ACTIONPARAM").getString());
            result.add(s);
        }
        return result;
    }

    @Override
    public ExportStatus newStatus(String userId,String dono) throws JBOException {
        ExportStatus s=new ExportStatus();
        s.setUserId(userId);
        s.setPath(getExportPath(userId));
        s.setStartTime(DateXHelp.getDateTimeString());
        s.setStatus(ExportStatus.STATUA_DOING);
        BizObjectManager manager=JBOFactory.getBizObjectManager(MANAGER);
        BizObject bo=manager.newObject();
        bo.setAttributeValue("TASKTITLE","文件下载");
        bo.setAttributeValue("ACTIONTYPE","file");
        bo.setAttributeValue("STARTUSERID",userId);
        bo.setAttributeValue("DOUSERID",userId);
        bo.setAttributeValue("STARTTIME",s.getStartTime());
        // FINISHFLAG is stored as a number, so the status string must parse as an int; if it does
        // not, 2 is stored and the dono is logged.
        int finishFlag=0;
        try{
            finishFlag=Integer.parseInt(s.getStatus());
        }catch (NumberFormatException e){
            finishFlag=2;
            ARE.getLog().error("export status valid,dono="+dono);
        }
        bo.setAttributeValue("FINISHFLAG",finishFlag);
        bo.setAttributeValue("CATALOGID","FileDownLoad");
        bo.setAttributeValue("ACTIONPARAM",s.getPath());
        manager.saveObject(bo);
        // The task id is read back from the saved row, so the returned status carries that row's
        // SERIALNO.
        String serialNo=bo.getAttribute("SERIALNO").getString();
        s.setTaskId(serialNo);
        return s;
    }

    private String getExportPath(String userId) {
        String fileFolder=getExportFolder(userId);
        File file=new File(fileFolder);
        if(!file.exists() && !file.mkdirs()){
            ARE.getLog(getClass()).error("mkdirs["+fileFolder+"] failed");
        }

        // A random UUID file name keeps one user's zip paths apart; a failed mkdirs is only
        // logged, so that failure shows up later when the zip is written.
        String filePath=fileFolder+"/"+UUID.randomUUID().toString()+".zip";
        return filePath;
    }

    @Override
    public ExportStatus getStatus(String userId,String taskId) throws JBOException {
        // The row must match both the user id and the task id; if none does, null is returned.
        BizObject bo= JBOFactory.createBizObjectQuery(MANAGER,"DOUSERID=:userId and SERIALNO=:taskId").setParameter("userId",userId).setParameter("taskId",taskId).getSingleResult(false);
        if(bo==null){
            return null;
        }
        ExportStatus s =new ExportStatus();
        s.setTaskId(bo.getAttribute("SERIALNO").getString());
        s.setStatus(bo.getAttribute("FINISHFLAG").getString());
        s.setEndTime(bo.getAttribute("TRUEENDTIME").getString());
        s.setStartTime(bo.getAttribute("STARTTIME").getString());
        s.setPath(bo.getAttribute("ACTIONPARAM").getString());
        return s;
    }

    @Override
    public void updateStatus(String userId, String taskId, String status) throws JBOException {
        BizObjectManager manager= JBOFactory.getBizObjectManager(MANAGER);
        BizObject bo=manager.createQuery("DOUSERID=:userId and SERIALNO=:taskId").setParameter("userId",userId).setParameter("taskId",taskId).getSingleResult(true);
        // A task that does not exist for this user is ignored without error.
        if(bo==null){
            return;
        }
        // An unparsable status is logged and stored as 2, the same fallback newStatus uses; the
        // end time is set either way.
        int finishFlag=2;
        try{
            finishFlag=Integer.parseInt(status);
        }catch (NumberFormatException e){
            ARE.getLog().error("updateStatus error:taskId="+taskId,e);
        }
        bo.setAttributeValue("FINISHFLAG",finishFlag);
        bo.setAttributeValue("TRUEENDTIME",DateXHelp.getDateTimeString());
        manager.saveObject(bo);
    }

    private static String getExportFolder(String userId) {
        // The root comes from export.large.rootPath and defaults to ./export. A separator is
        // ensured before the user id is appended, and only the user id loses its dots.
        String fileFolder= ARE.getProperty("export.large.rootPath","./export");
        if(!fileFolder.endsWith("/")){
            fileFolder+="/";
        }
        // Prefixing "/" makes replaceFilePath strip every dot of the user id, and substring(1)
        // drops that prefix again: user "x.y" under the default root gives ./export/xy, and an
        // empty user id gives the root ./export/ itself.
        fileFolder+= replaceFilePath("/"+userId).substring(1);
        return fileFolder;
    }

    private static String replaceFilePath(String file){
        // Removes every dot except the first character. For example "/a.b" becomes "/ab".
        return file.substring(0,1)+file.substring(1).replace(".","");
    }

}
