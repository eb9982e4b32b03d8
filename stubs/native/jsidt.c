/*
 * Stand-in for the JS inspector library (libjsidt.102.7.so): the engine stand-in only records its
 * path, so it holds nothing but its version.
 */
const char *jsidt_version(void) {
    return "102.7";
}
