Hello,

Your score for the qualification "${qualName!}" has changed from ${oldValue?c} to ${(newValue?c)!}.
