/*
 * Lists the outcomes of starting a call: one success constant and six refusal reasons, each
 * checked by the tests.
 */
package vn.velneno.omicall.omisdk.utils

/**
 * What OmiClient.startCall and startCallWithUuid answer.
 */
enum class OmiStartCallStatus {
    OMIInvalidUuid,
    OMIInvalidPhoneNumber,
    OMISamePhoneNumber,
    OMICouldNotFindEndpoint,
    OMIPermissionDenied,
    OMIHaveAnotherCall,
    OMIStartCallSuccess
}
