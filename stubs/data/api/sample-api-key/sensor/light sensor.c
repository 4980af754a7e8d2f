#include <stdio.h>

int read_sensor(void)
{
    return 42;
}
