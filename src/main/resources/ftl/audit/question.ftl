<#import "audit.ftl" as audit>
${audit_question_title}
<#if assignmentDuration??>
${audit_assignment_duration}: ${assignmentDuration?c} ${assignmentDurationMeasure}
</#if>
<#if autoApprovalDelay??>
${audit_auto_approval_delay}: ${autoApprovalDelay?c} ${autoApprovalDelayMeasure}
</#if>
<#if automaticallyProcessed??>
${audit_automatically_processed}: ${automaticallyProcessed?c} ${automaticallyProcessedMeasure}
</#if>
<#if expiredTime??>
${audit_expired_time}: ${expiredTime?c} ${expiredTimeMeasure}
</#if>
<#if json??><@audit.value json ""/></#if>
