<#import "audit.ftl" as audit>
${audit_machine_config_title}
<#if json??><@audit.value json ""/></#if>
