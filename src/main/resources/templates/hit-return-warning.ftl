Hello,

Warning: workers have returned ${percentage!}% of the assignments of the task "${run!}".
Please check the task's instructions and reward.
