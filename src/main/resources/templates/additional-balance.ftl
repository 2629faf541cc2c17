Hello ${username!},

The balance of your account ${license!} is ${balance!}.
<#if url?has_content>
You can add funds at ${url}.
</#if>
