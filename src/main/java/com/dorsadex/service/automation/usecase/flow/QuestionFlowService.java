/*
 * Builds Question entities from files by converting the path to a QuestionDTO and then to a
 * Question, giving each non-null result a fresh ChainVersion. The question repository and
 * workforce service are not used here; they are only held and handed out through getters.
 */
package com.dorsadex.service.automation.usecase.flow;

import com.zallero.requester.model.ChainVersion;
import com.zallero.requester.model.Question;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.dorsadex.repository.question.impl.QuestionRepository;
import com.dorsadex.service.automation.usecase.converter.GenericGenerateService;
import com.dorsadex.service.automation.usecase.converter.IGenericGenerateService;
import com.dorsadex.service.automation.usecase.model.QuestionDTO;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QuestionFlowService {
    private static final Logger logger = LoggerFactory.getLogger(QuestionFlowService.class);

    private final IGenericGenerateService<QuestionDTO, Question> questionGenerateService;
    private final IWorkforceService workforceService;
    private final QuestionRepository questionRepository;

    @Autowired
    public QuestionFlowService(QuestionRepository questionRepository, IWorkforceService workforceService) {
        this.questionRepository = questionRepository;
        // The converter is constructed directly for QuestionDTO rather than injected.
        this.questionGenerateService = new GenericGenerateService<>(QuestionDTO.class);
        this.workforceService = workforceService;
    }

    /**
     * The question is not saved here; a null result is logged and returned, and a non-null one
     * gets a new ChainVersion that replaces any version the conversion set.
     */
    public Question createQuestion(Path path) {
        QuestionDTO questionDTO = questionGenerateService.processDTOObject(path);
        Question question = questionGenerateService.processObject(questionDTO);
        if (question != null) {
            question.setVersion(new ChainVersion());
        } else {
            logger.error("Question cannot be created");
        }
        return question;
    }

    public QuestionRepository getQuestionRepository() {
        return questionRepository;
    }

    public IWorkforceService getWorkforceService() {
        return workforceService;
    }
}
