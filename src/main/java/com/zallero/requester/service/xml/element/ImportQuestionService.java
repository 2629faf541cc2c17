/*
 * Imports a Question read from XML. When the question already has an id, the stored copy is first
 * stripped of its answers and rule maps. The question then gets the external form URL and the
 * default workforce. Each nested object (work setting, qualification preset and requirements,
 * answers, preview scheme, business rules and templates) goes through the inherited import
 * helpers, and whatever object each import returns is put back on the question. Only after all of
 * that is the question saved, and package imports then align its chain version with the package.
 * processClonedObject copies answer and template version metadata from a source question onto its
 * clone.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.QualificationPreset;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.QuestionRuleMap;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.question.IQuestionService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;
import com.dorsadex.service.properties.ServiceProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportQuestionService extends BaseImportService implements IElementImportService<Question> {

    private static final Logger logger = LoggerFactory.getLogger(ImportQuestionService.class);

    private final IQuestionService questionService;
    private final IWorkforceService workforceService;

    private final ServiceProperties serviceProperties;

    @Autowired
    public ImportQuestionService(
            IQuestionService questionService,
            IWorkforceService workforceService,
            ServiceProperties serviceProperties) {

        this.questionService = questionService;
        this.workforceService = workforceService;
        this.serviceProperties = serviceProperties;
    }

    @Override
    public XmlImportStatus importObject(Question question, XmlImportInfo forceImportInfo, boolean parentForceImported) {
        // This must run before any child is imported or the question is saved: when the question
        // carries an id, the stored row loses its old answers and rule maps first.
        removeOldQuestionObjectsToAvoidDuplicationInDB(question);

        question.setExternalFormUrl(serviceProperties.getExternalFormUrl());
        // Every imported question gets the default workforce config, whatever the XML carried; the
        // run import can later replace it with an existing run's workforce.
        question.setWorkforce(workforceService.getDefaultConfig());

        WorkSetting workSetting = question.getWorkSetting();
        if (workSetting != null) {
            // importObjectWithCheck may return a different instance from the one it was given, so
            // the returned object is written back instead of keeping the original.
            XmlImportStatus workSettingImportStatus = importObjectWithCheck(workSetting, forceImportInfo,
                    parentForceImported);
            question.setWorkSetting((WorkSetting) workSettingImportStatus.getObject());
        }

        importQuestionQualifications(question, forceImportInfo, parentForceImported);
        restoreParentRelationsAndImport(question.getAnswers(), forceImportInfo, parentForceImported);
        question.setWorkSpacePreviewScheme(importWorkSpacePreviewScheme(question.getWorkSpacePreviewScheme(),
                forceImportInfo, parentForceImported));

        // Each rule map keeps its place in the question's collection, gets its back-reference to
        // this question, and has its business rule swapped for the imported instance.
        for (QuestionRuleMap ruleMap : question.getQuestionRuleMaps()) {
            ruleMap.setQuestion(question);
            BusinessRule rule = ruleMap.getBusinessRule();
            XmlImportStatus importedStatus = importObjectWithCheck(rule, forceImportInfo, parentForceImported);
            BusinessRule importedRule = (BusinessRule) importedStatus.getObject();
            ruleMap.setBusinessRule(importedRule);
        }

        // Templates are gathered into a fresh set, so two imports that return equal templates
        // collapse into one entry.
        Set<Template> importedTemplates = new HashSet<>();
        for (Template template : question.getTemplates()) {
            XmlImportStatus importedStatus = importObjectWithCheck(template, forceImportInfo, parentForceImported);
            Template importedTemplate = (Template) importedStatus.getObject();

            importedTemplates.add(importedTemplate);
        }
        question.setTemplates(importedTemplates);

        // With persistObjects off nothing is saved and a FAILED status carrying the unsaved
        // question is returned, although the child imports above have already run.
        if (forceImportInfo.isPersistObjects()) {
            // An id that is still present here means an existing record is being overwritten, and
            // the log marks it as a force import.
            boolean forceImport = question.getId() != null;
            Question savedQuestion = questionService.save(question);
            if (forceImportInfo.isPackageImport()) {
                // chainService is inherited from BaseImportService; for package imports the saved
                // question's chain version is set to the package version, with the incoming
                // question passed as the source.
                chainService.updateChainVersionToPackageVersion(savedQuestion, question, forceImportInfo.getOverwriteChangeSet());
            }

            logger.info((forceImport ? "Force " : "") + "Imported {}", savedQuestion);
            return forceImportInfo.getStatus().imported(savedQuestion);
        } else {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, question, "persistObjects=false");
        }
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        Question questionSource = (Question) sourceObject;
        Question questionClone = (Question) clonedObject;

        // Copy lastModified of each answer from the source to the clone
        for (int i = 0; i < questionClone.getAnswers().size(); i++) {
            Answer cloneAnswer = questionClone.getAnswers().get(i);
            Answer sourceAnswer = questionSource.getAnswers().get(i);
            cloneAnswer.setLastModified(sourceAnswer.getLastModified());
        }

        // Source templates are indexed by name, so when two share a name the later one wins; chain
        // UUID, last modified and version UUID are then copied onto the clone's template version
        // with the same name.
        Map<String, Template> sourceTemplateIndex = new HashMap<>();
        for (Template template : questionSource.getTemplates()) {
            sourceTemplateIndex.put(template.getName(), template);
        }
        for (Template clonedTemplate : questionClone.getTemplates()) {
            Template sourceTemplate = sourceTemplateIndex.get(clonedTemplate.getName());
            clonedTemplate.getVersion().setChainUuid(sourceTemplate.getVersion().getChainUuid());
            clonedTemplate.getVersion().setLastModified(sourceTemplate.getVersion().getLastModified());
            clonedTemplate.getVersion().setVersionUuid(sourceTemplate.getVersion().getVersionUuid());
        }
    }

    @Override
    public Class<Question> getImportClass() {
        return Question.class;
    }

    /**
     * Saving the emptied stored question and flushing the inherited repository writes the removal
     * out right away, before the imported question with the same id is saved later in
     * importObject.
     */
    private void removeOldQuestionObjectsToAvoidDuplicationInDB(Question question) {
        if (question.getId() != null) {
            // A record is expected to exist for a non-null id, because the result is used without
            // a null check.
            Question fromDB = questionService.getById(question.getId());
            fromDB.getAnswers().clear();
            fromDB.getQuestionRuleMaps().clear();
            questionService.save(fromDB);
            chainRepository.flush();
        }
    }

    private void importQuestionQualifications(Question question, XmlImportInfo forceImportInfo,
            boolean parentForceImported) {
        QualificationPreset qualificationPreset = question.getQualificationPreset();
        if (qualificationPreset != null) {
            XmlImportStatus qualificationPresetImportStatus = importObjectWithCheck(qualificationPreset,
                    forceImportInfo, parentForceImported);
            question.setQualificationPreset(
                    (QualificationPreset) qualificationPresetImportStatus.getObject());
        }

        Set<QualificationRequirement> qualificationRequirements = question.getQualificationRequirements();
        if (qualificationRequirements != null) {
            // The requirements are iterated as a copy, and that copy replaces the question's set,
            // so the question ends up with a new HashSet instance; a null set is left untouched.
            HashSet<QualificationRequirement> requirementsSet = new HashSet<>(qualificationRequirements);
            for (QualificationRequirement requirement : requirementsSet) {
                XmlExportImportObject xmlObject = requirement.getQualification();

                XmlImportStatus importStatus = importObjectWithCheck(xmlObject, forceImportInfo, parentForceImported);
                // Each requirement's qualification becomes the imported instance, and its question
                // back-reference points at this question.
                requirement.setQualification((Qualification) importStatus.getObject());
                requirement.setQuestion(question);
            }
            question.setQualificationRequirements(requirementsSet);
        }
    }

}
