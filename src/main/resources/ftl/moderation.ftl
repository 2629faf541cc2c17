<#-- Macros of the moderation task templates: the data a machine task was given, and the data it gave back, for the moderator to check. -->
<#macro inputDataForMachineTaskModeration question>
<div class="moderation-input-data">
<#list question.moderationInputFields![] as field>
	<div class="moderation-field"><label>${field?html}</label> <span>${(question.data[field + "_input"]!"")?html}</span></div>
</#list>
</div>
</#macro>
<#macro outputDataForMachineTaskModeration question>
<div class="moderation-output-data" id="outputFields">
<#list question.moderationOutputFields![] as field>
	<div class="moderation-field"><label for="${field?html}">${field?html}</label> <input type="text" id="${field?html}" name="${field?html}" value="${(question.data[field]!"")?html}"/></div>
</#list>
</div>
</#macro>
