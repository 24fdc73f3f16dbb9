-- Schema of the tables the services read and write; the JBO stand-in runs it on an empty database.

-- object-window (OW) tables
-- Catalog of object windows (dono), their columns (library), groups, column events and validations;
-- read by OWServiceSource, awe.ow.cache.ObjectWindowCache and OWViewService. Flags are '1'/'0'.
CREATE TABLE DATAOBJECT_CATALOG (DoNo VARCHAR(40) PRIMARY KEY, DoName VARCHAR(200), DoDescribe VARCHAR(400), DoType VARCHAR(20),
	Parent VARCHAR(40), IsInUse VARCHAR(1), IsOSFService VARCHAR(1), DoClass VARCHAR(20), JboClass VARCHAR(200), JboFrom VARCHAR(800),
	JboWhere VARCHAR(2000), JboGroup VARCHAR(400), JboOrder VARCHAR(400), BusinessProcess VARCHAR(200), ColCount INT, IsValidate VARCHAR(1));
CREATE TABLE DATAOBJECT_LIBRARY (DoNo VARCHAR(40) NOT NULL, ColIndex VARCHAR(10) NOT NULL, ColName VARCHAR(80), ColActualName VARCHAR(400),
	ColTableName VARCHAR(40), ColHeader VARCHAR(200), ColType VARCHAR(20), ColLimit VARCHAR(10), ColCheckFormat VARCHAR(10),
	ColEditStyle VARCHAR(20), ColEditSourceType VARCHAR(20), ColEditSource VARCHAR(800), ColHtmlStyle VARCHAR(400), ColAlign VARCHAR(10),
	ColColumnType VARCHAR(10), ColUnit VARCHAR(20), ColTips VARCHAR(400), ColDefaultValue VARCHAR(200), GroupID VARCHAR(20),
	ColVisible VARCHAR(1), ColReadonly VARCHAR(1), ColRequired VARCHAR(1), ColSortable VARCHAR(1), IsFilter VARCHAR(1), IsAudit VARCHAR(1),
	ColSpan INT, SortNo VARCHAR(10), IsInUse VARCHAR(1), PRIMARY KEY (DoNo, ColIndex));
CREATE TABLE DATAOBJECT_GROUP (DoNo VARCHAR(40) NOT NULL, DockID VARCHAR(20) NOT NULL, DockName VARCHAR(200), SortNo VARCHAR(10), ColCount INT,
	StyleID VARCHAR(20), IsExpand VARCHAR(1), HideFlag VARCHAR(1), GroupHead VARCHAR(400), GroupFoot VARCHAR(400), GroupBody VARCHAR(400),
	GroupBody1 VARCHAR(400), GroupBody2 VARCHAR(400), InputUser VARCHAR(32), InputOrg VARCHAR(32), InputTime VARCHAR(20),
	UpdateUser VARCHAR(32), UpdateTime VARCHAR(20), PRIMARY KEY (DoNo, DockID));
CREATE TABLE DATAOBJECT_COL_EVENT (DoNo VARCHAR(40) NOT NULL, ColName VARCHAR(80) NOT NULL, Event VARCHAR(40) NOT NULL, Script VARCHAR(2000),
	EventParams VARCHAR(400), PRIMARY KEY (DoNo, ColName, Event));
CREATE TABLE DATAOBJECT_VALIDATE (ValidatorName VARCHAR(80) PRIMARY KEY, ValidatorType VARCHAR(20), ErrMsg VARCHAR(400), Regular VARCHAR(400));
CREATE TABLE DATAOBJECT_COL_VALIDATE (DoNo VARCHAR(40) NOT NULL, ColName VARCHAR(80) NOT NULL, ValidatorName VARCHAR(80) NOT NULL,
	IsInUse VARCHAR(1), Param1 VARCHAR(200), Param2 VARCHAR(200), Param3 VARCHAR(200), Param4 VARCHAR(200), Param5 VARCHAR(200),
	Param6 VARCHAR(200), Param7 VARCHAR(200), Param8 VARCHAR(200), Param9 VARCHAR(200), Param10 VARCHAR(200),
	PRIMARY KEY (DoNo, ColName, ValidatorName));
-- Code lists (dict.als.manage.CodeManager, the DOType names of the catalog, the loan business); IsInUse '1' = in use.
CREATE TABLE CODE_LIBRARY (CodeNo VARCHAR(40) NOT NULL, ItemNo VARCHAR(40) NOT NULL, ItemName VARCHAR(200), SortNo VARCHAR(20),
	IsInUse VARCHAR(1), ItemDescribe VARCHAR(400), ItemAttribute VARCHAR(200), Attribute1 VARCHAR(200), Attribute2 VARCHAR(200),
	Attribute3 VARCHAR(200), Attribute4 VARCHAR(200), Attribute5 VARCHAR(400), PRIMARY KEY (CodeNo, ItemNo));
-- Background tasks (large Excel exports): FinishFlag 0 running, 1 done, 2 failed; ActionParam = the .zip path.
CREATE TABLE TASK_INFO (SerialNo VARCHAR(40) PRIMARY KEY, TaskTitle VARCHAR(200), ActionType VARCHAR(20), CatalogID VARCHAR(40),
	StartUserID VARCHAR(32), DoUserID VARCHAR(32), StartTime VARCHAR(20), TrueEndTime VARCHAR(20), FinishFlag INT, ActionParam VARCHAR(800));

-- loan-business tables
-- Users and organisations (context.ASUser, the workflow's users); RelativeOrgID is the parent organisation.
CREATE TABLE USER_INFO (UserID VARCHAR(32) PRIMARY KEY, UserName VARCHAR(80), BelongOrg VARCHAR(32), Status VARCHAR(2));
CREATE TABLE ORG_INFO (OrgID VARCHAR(32) PRIMARY KEY, OrgName VARCHAR(80), RelativeOrgID VARCHAR(32), OrgLevel VARCHAR(2));
-- Names of business types and customers (dict.als.manage.NameManager).
CREATE TABLE BUSINESS_TYPE (TypeNo VARCHAR(20) PRIMARY KEY, TypeName VARCHAR(200));
CREATE TABLE CUSTOMER_INFO (CustomerID VARCHAR(40) PRIMARY KEY, CustomerName VARCHAR(200), CustomerType VARCHAR(10));

-- Workflow (biz.workflow stand-in): flows, their phases, the objects in a flow, tasks and opinions.
CREATE TABLE FLOW_CATALOG (FlowNo VARCHAR(32) PRIMARY KEY, FlowName VARCHAR(80), ObjectType VARCHAR(32), InitPhase VARCHAR(10),
	FlowDescribe VARCHAR(200));
CREATE TABLE FLOW_MODEL (FlowNo VARCHAR(32) NOT NULL, PhaseNo VARCHAR(10) NOT NULL, PhaseName VARCHAR(80), PhaseType VARCHAR(10),
	PhaseChoice VARCHAR(200), NextPhase VARCHAR(400), PhaseUsers VARCHAR(800), PhaseAttribute VARCHAR(200), MeetingFlag VARCHAR(1),
	JoinFlag VARCHAR(1), Attribute3 VARCHAR(200), Attribute4 VARCHAR(200), Attribute5 VARCHAR(200), Attribute6 VARCHAR(200) DEFAULT '',
	PRIMARY KEY (FlowNo, PhaseNo));
CREATE TABLE FLOW_OBJECT (ObjectType VARCHAR(32) NOT NULL, ObjectNo VARCHAR(40) NOT NULL, ApplyType VARCHAR(40), FlowNo VARCHAR(32),
	FlowName VARCHAR(80), PhaseType VARCHAR(10), PhaseNo VARCHAR(10), PhaseName VARCHAR(80), UserID VARCHAR(32), UserName VARCHAR(80),
	OrgID VARCHAR(32), OrgName VARCHAR(80), InputDate VARCHAR(10), PRIMARY KEY (ObjectType, ObjectNo));
CREATE TABLE FLOW_TASK (SerialNo VARCHAR(40) PRIMARY KEY, ObjectType VARCHAR(32), ObjectNo VARCHAR(40), ApplyType VARCHAR(40),
	FlowNo VARCHAR(32), FlowName VARCHAR(80), PhaseNo VARCHAR(10), PhaseName VARCHAR(80), PhaseType VARCHAR(10), UserID VARCHAR(32),
	UserName VARCHAR(80), OrgID VARCHAR(32), OrgName VARCHAR(80), BeginTime VARCHAR(20), EndTime VARCHAR(20), FlowState VARCHAR(10),
	ForkState VARCHAR(10), PhaseAction VARCHAR(400), PhaseChoice VARCHAR(200), PhaseOpinion VARCHAR(400), AssignedTaskNo VARCHAR(40),
	RelativeSerialNo VARCHAR(40), RecommitTaskNo VARCHAR(40));
CREATE INDEX FLOW_TASK_OBJECT ON FLOW_TASK (ObjectType, ObjectNo);
CREATE TABLE FLOW_OPINION (SerialNo VARCHAR(40) NOT NULL, OpinionNo VARCHAR(40) NOT NULL, ObjectType VARCHAR(32), ObjectNo VARCHAR(40),
	PhaseChoice VARCHAR(200), PhaseOpinion VARCHAR(4000), PhaseOpinion1 VARCHAR(400), PhaseOpinion2 VARCHAR(400), PhaseOpinion3 VARCHAR(400),
	BailSum DOUBLE PRECISION, CustomerID VARCHAR(40), CustomerName VARCHAR(200), BusinessCurrency VARCHAR(10), Balance VARCHAR(40),
	AccountMonth VARCHAR(10), InputOrg VARCHAR(32), InputUser VARCHAR(32), InputTime VARCHAR(20), UpdateUser VARCHAR(32),
	UpdateTime VARCHAR(20), PRIMARY KEY (SerialNo, OpinionNo));

-- Business objects (data does not ship).
CREATE TABLE BUSINESS_CONTRACT (SerialNo VARCHAR(40) PRIMARY KEY, CustomerID VARCHAR(40), CustomerName VARCHAR(200),
	BusinessType VARCHAR(20), BusinessCurrency VARCHAR(10), BusinessSum DOUBLE PRECISION, Balance DOUBLE PRECISION, OverdueDays INT,
	PutoutDate VARCHAR(10), Maturity VARCHAR(10));
CREATE TABLE BUSINESS_DUEBILL (SerialNo VARCHAR(40) PRIMARY KEY, RelativeSerialNo VARCHAR(40), CustomerID VARCHAR(40),
	CustomerName VARCHAR(200), BusinessType VARCHAR(20), BusinessCurrency VARCHAR(10), BusinessSum DOUBLE PRECISION,
	Balance DOUBLE PRECISION, OverdueDays INT, PutoutDate VARCHAR(10), Maturity VARCHAR(10));

-- Risk classification (biz.classify stand-in): models and their items, records and their item values.
CREATE TABLE CLASSIFY_MODEL (ModelNo VARCHAR(32) NOT NULL, ItemNo VARCHAR(20) NOT NULL, ItemName VARCHAR(200), ValueCode VARCHAR(40),
	ValueMethod VARCHAR(400), PRIMARY KEY (ModelNo, ItemNo));
CREATE TABLE CLASSIFY_RECORD (SerialNo VARCHAR(40) PRIMARY KEY, ObjectType VARCHAR(32), ObjectNo VARCHAR(40), AccountMonth VARCHAR(10),
	ModelNo VARCHAR(32), ResultType VARCHAR(20), FirstResult VARCHAR(10), SecondResult VARCHAR(10), FinallyResult VARCHAR(10),
	FinishDate VARCHAR(10), UserID VARCHAR(32), OrgID VARCHAR(32), InputDate VARCHAR(10), UpdateDate VARCHAR(10));
CREATE TABLE CLASSIFY_DATA (SerialNo VARCHAR(40) NOT NULL, ItemNo VARCHAR(20) NOT NULL, ItemName VARCHAR(200), ValueCode VARCHAR(40),
	ValueMethod VARCHAR(400), ItemValue VARCHAR(200), PRIMARY KEY (SerialNo, ItemNo));

-- Credit rating (biz.evaluate stand-in): models, their items and grade scale, records and their item values.
CREATE TABLE EVALUATE_CATALOG (ModelNo VARCHAR(32) PRIMARY KEY, ModelName VARCHAR(200), ModelType VARCHAR(20), ResultScale VARCHAR(400));
CREATE TABLE EVALUATE_MODEL (ModelNo VARCHAR(32) NOT NULL, ItemNo VARCHAR(20) NOT NULL, ItemName VARCHAR(200), Weight DOUBLE PRECISION,
	PRIMARY KEY (ModelNo, ItemNo));
CREATE TABLE EVALUATE_RECORD (SerialNo VARCHAR(40) PRIMARY KEY, ObjectType VARCHAR(32), ObjectNo VARCHAR(40), AccountMonth VARCHAR(10),
	ModelNo VARCHAR(32), ModelType VARCHAR(20), ReportScope VARCHAR(10), ReportStatus VARCHAR(10), EvaluateDate VARCHAR(10),
	EvaluateScore DOUBLE PRECISION, EvaluateResult VARCHAR(10), CognDate VARCHAR(20), CognScore DOUBLE PRECISION, CognResult VARCHAR(10),
	CognOrgID VARCHAR(32), CognUserID VARCHAR(32), OrgID VARCHAR(32), UserID VARCHAR(32));
CREATE TABLE EVALUATE_DATA (SerialNo VARCHAR(40) NOT NULL, ItemNo VARCHAR(20) NOT NULL, ItemName VARCHAR(200), Weight DOUBLE PRECISION,
	ItemValue VARCHAR(200), PRIMARY KEY (SerialNo, ItemNo));

-- The flows the services start: phase 0010 is the applicant's; a phase without NextPhase is final. Approvers are the
-- users of the submitter's organisation other than the submitter, unless the submit names them.
INSERT INTO FLOW_CATALOG (FlowNo, FlowName, ObjectType, InitPhase) VALUES
	('CreditCogFlow', '信用评级认定流程', 'Customer', '0010'),
	('ClassifyFlow', '风险分类认定流程', 'ClassifyApply', '0010');
INSERT INTO FLOW_MODEL (FlowNo, PhaseNo, PhaseName, PhaseType, PhaseChoice, NextPhase, PhaseUsers, MeetingFlag, JoinFlag) VALUES
	('CreditCogFlow', '0010', '申请阶段', '1010', '提交', '0020', NULL, '0', '0'),
	('CreditCogFlow', '0020', '审查阶段', '1020', '同意,否决', '同意=0030;否决=8000',
		'select UserID from O where BelongOrg=:OrgID and UserID<>:UserID order by UserID', '0', '0'),
	('CreditCogFlow', '0030', '审批阶段', '1020', '同意,否决', '同意=1000;否决=8000',
		'select UserID from O where BelongOrg=:OrgID and UserID<>:UserID order by UserID', '0', '0'),
	('CreditCogFlow', '1000', '批准', '1040', NULL, NULL, NULL, '0', '0'),
	('CreditCogFlow', '8000', '否决', '1050', NULL, NULL, NULL, '0', '0'),
	('ClassifyFlow', '0010', '申请阶段', '1010', '提交', '0020', NULL, '0', '0'),
	('ClassifyFlow', '0020', '审批阶段', '1020', '同意,否决', '同意=1000;否决=8000',
		'select UserID from O where BelongOrg=:OrgID and UserID<>:UserID order by UserID', '0', '0'),
	('ClassifyFlow', '1000', '认定完成', '1040', NULL, NULL, NULL, '0', '0'),
	('ClassifyFlow', '8000', '否决', '1050', NULL, NULL, NULL, '0', '0');

-- Code rows the loan-business services read (CODE_LIBRARY itself is created with the OW tables above).
-- ApplyType: ItemDescribe = its menu tree, Attribute1 = its list's object window, Attribute2 = its flow, Attribute3 = its buttons.
-- ApproveType: ItemAttribute = object type, Attribute1 = its list's object window, Attribute2 = its flows, Attribute3 = its
-- buttons, ItemDescribe = its menu tree (items N and Y).
INSERT INTO CODE_LIBRARY (CodeNo, ItemNo, ItemName, SortNo, IsInUse, ItemDescribe, ItemAttribute, Attribute1, Attribute2, Attribute3, Attribute5) VALUES
	('ApplyType', 'CreditCogApply', '信用评级认定申请', '010', '1', 'CreditCogApplyMain', 'Customer', NULL, 'CreditCogFlow', 'ApplyButton', NULL),
	('ApplyType', 'ClassifyApply', '风险分类认定申请', '020', '1', 'ClassifyApplyMain', 'ClassifyApply', NULL, 'ClassifyFlow', 'ApplyButton', NULL),
	('CreditCogApplyMain', '010', '待提交的申请', '010', '1', NULL, NULL, NULL, NULL, NULL, 'PhaseType=1010'),
	('CreditCogApplyMain', '020', '审批中的申请', '020', '1', NULL, NULL, NULL, NULL, NULL, 'PhaseType=1020'),
	('CreditCogApplyMain', '030', '已批准的申请', '030', '1', NULL, NULL, NULL, NULL, NULL, 'PhaseType=1040'),
	('CreditCogApplyMain', '040', '已否决的申请', '040', '1', NULL, NULL, NULL, NULL, NULL, 'PhaseType=1050'),
	('ClassifyApplyMain', '010', '待提交的申请', '010', '1', NULL, NULL, NULL, NULL, NULL, 'PhaseType=1010'),
	('ClassifyApplyMain', '020', '审批中的申请', '020', '1', NULL, NULL, NULL, NULL, NULL, 'PhaseType=1020'),
	('ClassifyApplyMain', '030', '已完成的申请', '030', '1', NULL, NULL, NULL, NULL, NULL, 'PhaseType=1040'),
	('ClassifyApplyMain', '040', '已否决的申请', '040', '1', NULL, NULL, NULL, NULL, NULL, 'PhaseType=1050'),
	('ApplyButton', '010', '新增申请', '010', '1', '发起一笔新的申请', '1010', NULL, NULL, NULL, 'initFlow'),
	('ApplyButton', '020', '取消申请', '020', '1', '取消所选申请', '1010', NULL, NULL, NULL, 'cancelApply'),
	('ApplyButton', '030', '提交', '030', '1', '提交所选申请', '1010', NULL, NULL, NULL, 'submit'),
	('ApplyButton', '040', '收回', '040', '1', '收回已提交的申请', '1020', NULL, NULL, NULL, 'takeBack'),
	('ApproveType', 'ApproveCreditCogApply', '信用评级认定审批', '010', '1', 'CreditCogApproveMain', 'Customer', NULL, 'CreditCogFlow', 'ApproveButton', NULL),
	('ApproveType', 'ApproveClassifyApply', '风险分类认定审批', '020', '1', 'ClassifyApproveMain', 'ClassifyApply', NULL, 'ClassifyFlow', 'ApproveButton', NULL),
	('CreditCogApproveMain', 'N', '当前工作', '010', '1', NULL, NULL, NULL, NULL, NULL, 'ApproveTaskList@N'),
	('CreditCogApproveMain', 'Y', '已完成工作', '020', '1', NULL, NULL, NULL, NULL, NULL, 'ApproveTaskList@Y'),
	('ClassifyApproveMain', 'N', '当前工作', '010', '1', NULL, NULL, NULL, NULL, NULL, 'ApproveTaskList@N'),
	('ClassifyApproveMain', 'Y', '已完成工作', '020', '1', NULL, NULL, NULL, NULL, NULL, 'ApproveTaskList@Y'),
	('ApproveButton', '010', '签署意见', '010', '1', '签署本阶段意见', NULL, NULL, NULL, NULL, 'signOpinion'),
	('ApproveButton', '020', '提交', '020', '1', '提交到下一阶段', NULL, NULL, NULL, NULL, 'submit'),
	('ApproveButton', '030', '退回上一阶段', '030', '1', '退回到上一阶段', NULL, NULL, NULL, NULL, 'backStep'),
	('ClassifyResult', '01', '正常', '01', '1', NULL, NULL, NULL, NULL, NULL, NULL),
	('ClassifyResult', '02', '关注', '02', '1', NULL, NULL, NULL, NULL, NULL, NULL),
	('ClassifyResult', '03', '次级', '03', '1', NULL, NULL, NULL, NULL, NULL, NULL),
	('ClassifyResult', '04', '可疑', '04', '1', NULL, NULL, NULL, NULL, NULL, NULL),
	('ClassifyResult', '05', '损失', '05', '1', NULL, NULL, NULL, NULL, NULL, NULL),
	('Currency', 'CNY', '人民币', '01', '1', NULL, NULL, NULL, NULL, NULL, NULL),
	('Currency', 'USD', '美元', '02', '1', NULL, NULL, NULL, NULL, NULL, NULL),
	('Currency', 'EUR', '欧元', '03', '1', NULL, NULL, NULL, NULL, NULL, NULL),
	('Currency', 'HKD', '港币', '04', '1', NULL, NULL, NULL, NULL, NULL, NULL),
	('Currency', 'JPY', '日元', '05', '1', NULL, NULL, NULL, NULL, NULL, NULL),
	('Currency', 'GBP', '英镑', '06', '1', NULL, NULL, NULL, NULL, NULL, NULL);
