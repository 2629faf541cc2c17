-- The system answer types, one for each AnswerTypeEnum value; added once, when missing.
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'FREE_TEXT', 'FREE_TEXT', 'Free text', 0, 0, NULL, NULL, 0, 1, 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'FREE_TEXT');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'NUMBER', 'NUMBER', 'Number', 0, 0, NULL, NULL, 0, 1, 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'NUMBER');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'PRICE', 'PRICE', 'Price', 0, 0, NULL, NULL, 0, 1, 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'PRICE');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'CURRENCY', 'CURRENCY', 'Currency', 1, 0, NULL, NULL, 0, 1, 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'CURRENCY');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'DATE', 'DATE', 'Date', 0, 0, NULL, NULL, 0, 1, 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'DATE');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'DATE_TIME', 'DATE_TIME', 'Date and time', 0, 0, NULL, NULL, 0, 1, 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'DATE_TIME');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'URL', 'URL', 'URL', 0, 0, NULL, NULL, 0, 1, 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'URL');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'ADDRESS', 'ADDRESS', 'Address', 0, 0, NULL, NULL, 0, 1, 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'ADDRESS');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'TAGS', 'TAGS', 'Tags', 0, 1, 'MULTIVALUE', 'COMMA', 0, 1, 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'TAGS');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'SELECT_MULTI', 'SELECT_MULTI', 'Select', 1, 1, 'MULTIVALUE', 'COMMA', 0, 1, 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'SELECT_MULTI');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'CHECK_MULTI', 'CHECK_MULTI', 'Check boxes', 1, 1, 'MULTIVALUE', 'COMMA', 0, 1, 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'CHECK_MULTI');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'HIERARCHICAL_SELECT', 'HIERARCHICAL_SELECT', 'Hierarchical select', 1, 0, NULL, NULL, 0, 1, 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'HIERARCHICAL_SELECT');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'GROUP', 'GROUP', 'Group', 0, 0, NULL, NULL, 0, 0, 1, 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'GROUP');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'GRID', 'GRID', 'Grid', 0, 0, NULL, NULL, 0, 0, 1, 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'GRID');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'CORRELATED_FIELDS', 'CORRELATED_FIELDS', 'Correlated fields', 0, 0, NULL, NULL, 0, 0, 1, 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'CORRELATED_FIELDS');
INSERT INTO AnswerType (type, code, title, optionsAvailable, multivalue, valueType, valueSeparator, showDefaultValue, showForFieldScheme, showForHumanTask, showForMachineConfig)
SELECT 'INFO_EXTRACTION', 'INFO_EXTRACTION', 'Information extraction', 0, 0, NULL, NULL, 0, 0, 1, 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AnswerType WHERE code = 'INFO_EXTRACTION');
-- The shared blank work settings that a blank human, machine or composite setting stands for; added once, when missing.
INSERT INTO WorkSetting (name, contentType, enabled, deleted, isPrivate, chainUuid, versionUuid, lastInChain, lastModified)
SELECT 'Blank', 'BLANK', 1, 0, 0, UUID(), UUID(), 1, NOW() FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM WorkSetting WHERE contentType = 'BLANK');
INSERT INTO MachineWorkSetting (name, contentType, machineWorkSettingType, enabled, deleted, chainUuid, versionUuid, lastInChain, lastModified)
SELECT 'Blank', 'BLANK', 'BASIC', 1, 0, UUID(), UUID(), 1, NOW() FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM MachineWorkSetting WHERE contentType = 'BLANK');
INSERT INTO CompositeWorkSetting (name, contentType, enabled, deleted, chainUuid, versionUuid, lastInChain, lastModified)
SELECT 'Blank', 'BLANK', 1, 0, UUID(), UUID(), 1, NOW() FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM CompositeWorkSetting WHERE contentType = 'BLANK');
-- The predefined adjudication rule that approves every assignment, the default rule of the use cases; added once, when missing.
INSERT INTO BusinessRule (id, name, ruleType, uuid, content, createdDate)
SELECT 10, 'Blank: Approve everything', 'DROOLS', 'blank-approve-everything', '// RuleContext.APPROVE_ALL_RULE\npackage com.zallero.objective.rules.review\nimport com.zallero.objective.model.RuleContext;\nimport com.zallero.objective.model.RuleAssigmentContext;\nglobal com.zallero.objective.IRuleContext source;\nglobal org.slf4j.Logger log;\nglobal java.util.Map params;\nrule "Approve everything"\nwhen\n    $ctx : RuleContext()\n    $a : RuleAssigmentContext()\nthen\n    $ctx.addApproved($a);\nend\n', NOW() FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM BusinessRule WHERE id = 10);
-- The file encodings offered for uploads (UTF-8 is the default); added once, when missing.
INSERT INTO CcFileEncoding (encodingValue, inUse) SELECT 'UTF-8', 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM CcFileEncoding WHERE encodingValue = 'UTF-8');
INSERT INTO CcFileEncoding (encodingValue, inUse) SELECT 'UTF-16BE', 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM CcFileEncoding WHERE encodingValue = 'UTF-16BE');
INSERT INTO CcFileEncoding (encodingValue, inUse) SELECT 'UTF-16LE', 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM CcFileEncoding WHERE encodingValue = 'UTF-16LE');
INSERT INTO CcFileEncoding (encodingValue, inUse) SELECT 'ISO-8859-1', 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM CcFileEncoding WHERE encodingValue = 'ISO-8859-1');
INSERT INTO CcFileEncoding (encodingValue, inUse) SELECT 'windows-1252', 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM CcFileEncoding WHERE encodingValue = 'windows-1252');
-- The display priority that new tasks get ("Normal"); added once, when missing.
INSERT INTO TaskDisplayPriority (name, `value`) SELECT 'Normal', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM TaskDisplayPriority WHERE lower(name) = 'normal');
-- The shared blank machine template that a bot config without its own template gets; added once, when missing.
INSERT INTO Template (name, type, status, origination, content, uuid, chainUuid, versionUuid, lastInChain, lastModified, creationDate)
SELECT 'Blank', 'BASE_MACHINE', 'ACTIVE', 'CREATED_AUTOMATICALLY', '', UUID(), UUID(), UUID(), 1, NOW(), NOW() FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM Template WHERE type = 'BASE_MACHINE' AND name = 'Blank' AND status = 'ACTIVE');
