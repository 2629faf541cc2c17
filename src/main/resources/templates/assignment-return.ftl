Hello,

A task item ${hitId!} of the task "${run!}" has been returned by workers ${numberOfReturns!} times.
