package com.zallero.appliance;

import com.zallero.appliance.model.AnswerDTO;
import com.zallero.appliance.model.QuestionDTO;
import com.zallero.appliance.model.RunDTO;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.InstructionItem;
import com.zallero.requester.model.Question;

import java.util.List;

/**
 * Responsible for converting of native worker appliance JSON to the FO model
 * DTOs (POJO representation of native format).
 *
 */
public interface INativeContentConverter {
    /**
     * Adds questions to the HIT
     * @param page A parsed JSON object representing page content
     * @param run Run for which the questions are being added
     * @return List of converted questions
     */
    List<QuestionDTO> getQuestions(Object page, RunDTO run, String referer);

    /**
     * Creates a question wrapping instruction items used for testing
     * @param item To wrap
     * @return Question wrapping instruction items
     */
    QuestionDTO getTestQuestion(InstructionItem item);

    /**
     * Adds answers to question native DTO
     * @param questions Question DTOs to update
     * @param question User answer to add to each question DTOs if specified (for AI)
     */
    void addAnswers(List<QuestionDTO> questions, Question question);

    /**
     * Converts answers from a service DTO (old JSON) to native worker DTOs.
     * @param answers Answers to convert
     * @return Answers converted to native worker DTO format
     */
    List<AnswerDTO> convertAnswers(List<Answer> answers);
}
