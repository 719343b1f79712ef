package ai.velvatro.sdk.request

/** The raw reply to a ServerRequest. */
typealias ServerResponse = network.HttpResponse
