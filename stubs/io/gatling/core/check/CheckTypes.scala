// Stand-in for the host load-test engine's check kinds: marker types that select a materializer.
package io.gatling.core.check {
  package bytes { trait BodyBytesCheckType }
  package jmespath { trait JmesPathCheckType }
  package jsonpath { trait JsonPathCheckType }
  package regex { trait RegexCheckType }
  package string { trait BodyStringCheckType }
  package stream { trait BodyStreamCheckType }
  package substring { trait SubstringCheckType }
}
