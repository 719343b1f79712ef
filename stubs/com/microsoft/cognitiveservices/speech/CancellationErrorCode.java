// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

public enum CancellationErrorCode {
    NoError, AuthenticationFailure, BadRequest, RuntimeError
}
