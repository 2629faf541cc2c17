/*
 * Builds a list of Answer objects, sorted by sequence number, from the regular files directly
 * inside one folder. Each file goes to AnswerFlowService, which turns it into an AnswerDTO and
 * then into an Answer. DTOs with no parent are converted first with empty context. DTOs with a
 * parent are then converted against that finished list and against a map that the flow service may
 * fill. A last pass links child answers that still lack a parent, and the combined list is sorted.
 */
package com.dorsadex.service.automation.usecase.answer;

import com.zallero.requester.model.Answer;
import com.dorsadex.service.automation.usecase.flow.AnswerFlowService;
import com.dorsadex.service.automation.usecase.model.AnswerDTO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AnswersFromFolderService {

    private static final Logger logger = LoggerFactory.getLogger(AnswersFromFolderService.class);

    private final AnswerFlowService answerFlowService;

    @Autowired
    public AnswersFromFolderService(AnswerFlowService answerFlowService) {
        this.answerFlowService = answerFlowService;
    }

    /**
     * Subfolders are skipped rather than searched, and files come back in the unspecified order of
     * Files.list; that order survives the sort only among answers with equal sequence numbers.
     */
    public List<Answer> getAnswer(Path path){

        List<Answer> answers = new ArrayList<>();

        try (Stream<Path> paths = Files.list(path)){

            List<Path> listOfAnswers = paths.filter(Files::isRegularFile).collect(Collectors.toList());

            List<AnswerDTO> answerDTOS = new ArrayList<>();
            for(Path answerPath: listOfAnswers){
                logger.debug("Path to answer file: " + answerPath.toString());
                answerDTOS.add(answerFlowService.createAnswerDTO(answerPath));
            }

            // Top-level answers get empty lists, so at this stage they cannot point at any other
            // answer.
            List<Answer> answersWithoutParent = answerDTOS.stream()
                    .filter(key -> (key.getParent() == null))
                    .map(answerDTO ->
                            (answerFlowService.createAnswer(answerDTO, Collections.emptyList(), Collections.emptyMap())))
                    .collect(Collectors.toList());

            // Only read by the linking pass; its entries can only come from createAnswer, and the
            // lookup treats each key as a child's answer code and its value as the code of that
            // child's parent.
            Map<String, String> anotherLevelOfAnswers = new HashMap<>();

            List<Answer> answersWithParent = answerDTOS.stream()
                    .filter(key -> key.getParent() != null)
                    .map(answerDTO ->
                            (answerFlowService.createAnswer(answerDTO, answersWithoutParent, anotherLevelOfAnswers)))
                    .collect(Collectors.toList());

            // Link answers whose parent is itself a child answer
            answersWithParent.stream()
                    .filter(parentAnswer -> parentAnswer.getParentAnswer() == null)
                    .forEach(parentAnswer -> {
                        // With no entry for this code the lookup yields null, which equals no
                        // answer code, so the answer keeps a null parent.
                        String answerCode = anotherLevelOfAnswers.get(parentAnswer.getAnswerCode());
                        Optional<Answer> answerOptional = answersWithParent.stream()
                                .filter(value -> value.getAnswerCode().equals(answerCode))
                                .findFirst();
                        // If several child answers share the code, the first in list order becomes
                        // the parent.
                        answerOptional.ifPresent(parentAnswer::setParentAnswer);
                    });

            answers.addAll(answersWithoutParent);
            answers.addAll(answersWithParent);

            // Equal sequence numbers compare as equal, so the stable sort keeps their insertion order.
            answers.sort((o1, o2) -> {
                if(o1.getSequenceNumber() < o2.getSequenceNumber()) {
                    return -1;
                } else if(o1.getSequenceNumber() > o2.getSequenceNumber()) {
                    return 1;
                } else {
                    return 0;
                }
            });

        } catch (IOException e) {
            // Only the exception is logged; the list is filled only after all steps succeed, so an
            // unreadable folder gives an empty result.
            logger.error(e.getMessage(), e);
        }
        return answers;
    }
}
