/*
 * Keeps one stored price per assignment id, held at three decimal places, and answers price
 * queries for assignments. storeAssignmentPrice writes a price only the first time an id is seen,
 * so later calls never overwrite it. getAssingmentPrice uses the stored price when there is one.
 * Otherwise it falls back to the run's current price for the hit's crowd, then to a "hitTypePrice"
 * value from the worker's answer, and finally to 0, logging each fallback.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.EndpointTaskAssignmentPrice;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.task.IEndpointTaskAssignmentPriceService;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.repository.task.IEndpointTaskAssignmentPriceRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EndpointTaskAssignmentPriceService extends BaseService<EndpointTaskAssignmentPrice, String> implements IEndpointTaskAssignmentPriceService {
    private static final Logger logger = LoggerFactory.getLogger(EndpointTaskAssignmentPriceService.class);

    @Autowired
    private IEndpointTaskAssignmentPriceRepository repository;

    @Override
    protected IGenericRepository<EndpointTaskAssignmentPrice, String> getRepository() {
        return repository;
    }

    @Override
    public void storeAssignmentPrice(String assignmentId, Double price) {
        // If a price is already stored under this id, nothing is written, so repeated calls for
        // one assignment keep the first price.
        EndpointTaskAssignmentPrice existingPrice = repository.getById(assignmentId);
        if (existingPrice == null) {
            // The price must be non-null because it is unboxed here. The BigDecimal is built from
            // the exact binary double, so 0.1 becomes 0.1000000000000000055…, which HALF_UP at
            // scale 3 rounds to 0.100.
            BigDecimal convertedPrice = new BigDecimal(price).setScale(3, RoundingMode.HALF_UP);
            EndpointTaskAssignmentPrice assignmentPrice = new EndpointTaskAssignmentPrice(assignmentId, convertedPrice);
            logger.debug("Stored price {} for assignment {}", price, assignmentId);
            repository.merge(assignmentPrice);
        }
    }

    @Override
    public double getAssingmentPrice(AwsHitAssignment assignment) {
        // The lookup goes through the repository's dedicated price query rather than getById. A
        // stored value comes back with at most the three decimals kept by storeAssignmentPrice.
        EndpointTaskAssignmentPrice rememberedPrice = repository.getAssignmentPrice(assignment.getAssignmentId());
        double res;
        if (rememberedPrice == null) {
            res = guessAssignmentPrice(assignment);
        } else {
            res = rememberedPrice.getPrice().doubleValue();
        }

        return res;
    }

    private double guessAssignmentPrice(AwsHitAssignment assignment){
        AwsHit hit = assignment.getAwsHit();
        Run run = hit.getRun();
        Crowd crowd = hit.getEndpointTask().getCrowd();
        // This is the run's current crowd price, which may differ from what the assignment was
        // priced at, hence the warning below.
        Double crowdPrice = run.getDescription().getCrowdPrice(crowd);
        String assignmentId = assignment.getAssignmentId();
        double res;
        if (crowdPrice == null) {
            Double answerPrice = getPriceFromAnswer(assignment);
            if (answerPrice == null) {
                // Zero is returned instead of failing, so callers always get a number and the
                // error log is the only signal.
                res = 0d;
                logger.error("Failed to find neither stored price, nor current for assignment {}. Using 0 price.", assignmentId);
            } else {
                logger.warn("Used price {} from worker hitTypePrice answer for assingment {}", answerPrice, assignmentId);
                res = answerPrice;
            }
        } else {
            res = crowdPrice;
            logger.warn("Failed to find stored price for assignment {}, using current one {}", assignmentId, res);
        }
        return res;
    }
    private Double getPriceFromAnswer(AwsHitAssignment assignment){
        String priceFormValue = assignment.getAnswerValueByName("hitTypePrice");

        // A blank or absent answer yields null. A non-blank value that is not a number makes
        // Double.valueOf throw NumberFormatException, which propagates out of getAssingmentPrice.
        if (StringUtils.isNotBlank(priceFormValue))
            return Double.valueOf(priceFormValue);

        return null;
    }

}
