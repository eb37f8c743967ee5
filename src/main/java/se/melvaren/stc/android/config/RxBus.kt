package se.melvaren.stc.android.config

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * PublishSubject delivers only events sent after a subscriber attaches; nothing is replayed.
 */
class RxBus {

    /**
     * The subject for creating an Observable
     */
    private val bus = PublishSubject.create<Any>()

    /**
     *  Takes any type of object as a parameter and calls the onNext()
     *  method on the Subject
     *
     * @param message The object that will be emitted by our Subject's Observable
     */
    fun send(message: Any) {
        bus.onNext(message)
    }

    /**
     * Creates an Observable from our bus Subject
     *
     * @return An Observable of the sent objects that will be passed through the Observers
     */
    fun toObservable(): Observable<Any> {
        return bus
    }
}
