Hello,

Workers have returned ${percentage!}% of the assignments of the task "${run!}".
