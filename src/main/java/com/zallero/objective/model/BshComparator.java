/*
 * Hands answer comparison to a BeanShell script. compare creates an interpreter per call, binds
 * the field name, both values and any extra variables, runs the script file and returns its
 * Integer result. Script, evaluation and file errors are logged and then end in a
 * RuntimeException, because no result was set.
 */
package com.zallero.objective.model;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BshComparator extends StringComparator {

    private final static Logger logger =
	    LoggerFactory.getLogger(BshComparator.class);

    public static final String INPUT_FORM_FIELD_NAME = "inputFormFieldName";
    public static final String INPUT_FORM_FIELD_VALUE_1 = "inputFormFieldValue1";
    public static final String INPUT_FORM_FIELD_VALUE_2 = "inputFormFieldValue2";
    public static final String COLON = ":";

    private final String fileName;

    /**
     * Optional extra script variables. They are bound after the three field variables, so an entry
     * with the same name as one of those constants replaces its value.
     */
    private Map<String, Object> variables;

    public BshComparator(String fileName) {
	this.fileName = fileName;
    }

    public BshComparator(String fileName, Map<String, Object> variables) {
	this.fileName = fileName;
	this.variables = variables;
    }

    @Override
    public void initialize(Map<String, Object> properties) {
	super.initialize(properties);
    }

    public static void main(String[] args) {
	Map<String, Object> variables = Maps.newHashMapWithExpectedSize(1);
	variables.put("permittedDistanceInPercent", 80);
	BshComparator comparator =
		new BshComparator("C:\\Work\\Projects\\comparator.bsh", variables);
	int result = comparator.compare("qwerty", "value1", "value22222");
	System.out.println("Result comparator: " + result);
    }

    @Override
    public int compare(String inputFormFieldName, String inputFormFieldValue1, String inputFormFieldValue2) {

	Integer evaluationResult = null;

	try {
	    // A new interpreter for each call keeps variables set by one comparison out of the next.
	    Interpreter interpreter = new Interpreter();
	    // Set the variable values for evaluation
	    interpreter.set(INPUT_FORM_FIELD_NAME, inputFormFieldName);
	    interpreter.set(INPUT_FORM_FIELD_VALUE_1, inputFormFieldValue1);
	    interpreter.set(INPUT_FORM_FIELD_VALUE_2, inputFormFieldValue2);

	    // Setup new or replace variables (arguments)
	    if (variables != null) {
		for (Map.Entry<String, Object> entry : variables.entrySet()) {
		    String variableName = entry.getKey();
		    Object variableValue = entry.getValue();
		    interpreter.set(variableName, variableValue);
		}
	    }

	    // Evaluate an external script
	    evaluationResult = (Integer) interpreter.source(fileName);

	    logger.debug(INPUT_FORM_FIELD_NAME + COLON + inputFormFieldName
		    + ", " + INPUT_FORM_FIELD_VALUE_1 + COLON
		    + inputFormFieldValue1 + ", " + INPUT_FORM_FIELD_VALUE_2
		    + COLON + inputFormFieldValue2 + ", Evaluation result:"
		    + evaluationResult);

	} catch (TargetError e) {
	    // The script threw an exception
	    logger.error("The script or code called by the script threw an exception: "
		    + e.getTarget());
	} catch (EvalError e) {
	    // problem evaluating the script
	    logger.error("There was an error in evaluating the script:" + e);
	} catch (IOException e) {
	    // problem with source file
	    logger.error("There was an error related to source file:" + e);
	}

	// Null here follows any caught error or a script that yields null, so every failure ends in
	// this exception rather than a default result.
	if (evaluationResult == null) {
	    throw new RuntimeException("Evaluation result is undefined (NULL)");
	}

	return evaluationResult;
    }
}
