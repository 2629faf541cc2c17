<#macro answerField answer>
<div class="answer<#if answer.htmlClasses?has_content> ${answer.htmlClasses?html}</#if>" data-answer-type="${(answer.type!"")?html}">
	<label for="${(answer.code!"")?html}">${(answer.data!answer.code!"")?html}<#if answer.required!false> *</#if></label>
<#if (answer.optionsMap!{})?has_content>
	<select id="${(answer.code!"")?html}" name="${(answer.code!"")?html}"<#if answer.multiValue> multiple</#if><#if answer.required!false> required</#if>>
<#list answer.optionsMap?keys as label>
		<option value="${(answer.optionsMap[label]!"")?html}"<#if (answer.optionsMap[label]!"") == (answer.defaultValue!"")> selected</#if>>${label?html}</option>
</#list>
	</select>
<#else>
	<input type="text" id="${(answer.code!"")?html}" name="${(answer.code!"")?html}" value="${(answer.defaultValue!"")?html}"<#if answer.required!false> required</#if>/>
</#if>
<#if answer.description?has_content>
	<div class="answer-description">${answer.description?html}</div>
</#if>
<#if answer.childAnswers?has_content>
	<div class="child-answers">
<#list answer.childAnswers as child>
		<@answerField child/>
</#list>
	</div>
</#if>
</div>
</#macro>
<form class="answers-form" id="answers-form<#if question.identifier?has_content>-${question.identifier?html}</#if>">
<#if question.instructionsView && instructionsList?has_content>
	<ul class="instructions">
<#list instructionsList as item>
		<li<#if editedInstruction?? && editedInstruction.name! == item.name!> class="edited"</#if>>${(item.name!"")?html}</li>
</#list>
	</ul>
</#if>
<#list question.topAnswers as answer>
	<@answerField answer/>
</#list>
</form>
