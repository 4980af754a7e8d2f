// In a sub-folder: the list shows only the files at the project's top.
void led_on(void) {}
