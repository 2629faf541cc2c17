/*
 * Builds Answer entities from answer DTOs and links each one to its stored answer type and, where
 * possible, to its parent answer. A DTO comes from createAnswerDTO and then goes to createAnswer
 * together with the answers already built. When a parent is not among those answers, the
 * child-to-parent codes go into the caller's map instead of a link being set.
 */
package com.dorsadex.service.automation.usecase.flow;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.dorsadex.repository.answer.IAnswerTypeRepository;
import com.dorsadex.service.automation.usecase.converter.GenericGenerateService;
import com.dorsadex.service.automation.usecase.converter.IGenericGenerateService;
import com.dorsadex.service.automation.usecase.model.AnswerDTO;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AnswerFlowService {

    private static final Logger logger = LoggerFactory.getLogger(AnswerFlowService.class);

    private final IGenericGenerateService<AnswerDTO, Answer> answerGenerateService;
    private final IAnswerTypeRepository answerTypeRepository;

    @Autowired
    public AnswerFlowService(IAnswerTypeRepository answerTypeRepository) {
        answerGenerateService = new GenericGenerateService<>(AnswerDTO.class);
        this.answerTypeRepository = answerTypeRepository;
    }


    public AnswerDTO createAnswerDTO(Path path) {
        return answerGenerateService.processDTOObject(path);
    }

    public Answer createAnswer(AnswerDTO answerDTO, List<Answer> parents, Map<String, String> anotherLevelOfAnswers) {
        Answer answer = answerGenerateService.processObject(answerDTO);

        // The type is matched on its code property. When no row matches, the error is logged and
        // the answer is still returned, just without a type object.
        AnswerType answerTypeFromDatabase = answerTypeRepository.getByProperty("code", answerDTO
                .getAnswerTypeCode());
        if (answerTypeFromDatabase == null) {
            logger.error("Answer type cannot be find for this answer");
        } else {
            answer.setAnswerTypeObject(answerTypeFromDatabase);
        }
        //in case of null parent value, return created answer
        if (answerDTO.getParent() == null) {
            return answer;
        }

        // The first answer in parents whose code equals the DTO's parent code is used, so when
        // codes repeat in parents the list order decides.
        Optional<Answer> first = parents.stream().filter(answer1 -> answer1.getAnswerCode().equals(answerDTO.getParent
                ())).findFirst();
        // For example, a DTO with parent "Q1" is linked when parents holds an answer coded "Q1".
        // Otherwise the map gains childCode -> "Q1", which overwrites any earlier entry for the
        // same child code.
        if (first.isPresent()) {
            //if parent is found in list of parents, just set it
            answer.setParentAnswer(first.get());
        } else {
            //in case where parent is not present in list of parents and it is another lvl of answer
            anotherLevelOfAnswers.put(answer.getAnswerCode(), answerDTO.getParent());
        }
        return answer;
    }
}
