/*
 * Stand-in for the maker's mock event, which is not served: the class only, no member is called.
 */
package io.ralraro.stub.listener

class MockEvent
