/*
 * Stand-in for the maker's test execution result, which is not served: the class only, no member is called.
 */
package io.ralraro.test.reports

class TestExecutionResult
