package callbacks

import model.EventResponse

class EventCallbacks {
    /** The answer to the SDK's start event. */
    interface EventCallback {
        fun onSuccess(response: EventResponse)
        fun onFailure(code: Int, msg: String)
    }
}
