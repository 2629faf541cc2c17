Hello,

The scheduled upload "${scheduleName!}" failed on ${instanceName!} at ${timeStamp!}.
<#if fileName??>
File: ${fileName}
</#if>

Schedule: ${linkToFailedSchedule!}

Error details:
${stackTrace!}
