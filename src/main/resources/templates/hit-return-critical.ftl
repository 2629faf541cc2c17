Hello,

Critical: workers have returned ${percentage!}% of the assignments of the task "${run!}".
Please review the task now: its instructions, reward or data may keep workers from completing it.
