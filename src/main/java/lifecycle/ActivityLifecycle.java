package lifecycle;

import com.trello.rxlifecycle3.android.ActivityEvent;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;

/** The lifecycle events of a component: subscribers get the latest event, then every later one. */
public final class ActivityLifecycle extends Observable<ActivityEvent> {
    private final BehaviorSubject<ActivityEvent> subject = BehaviorSubject.create();

    private ActivityLifecycle() {
    }

    public static ActivityLifecycle create() {
        return new ActivityLifecycle();
    }

    public void dispatch(ActivityEvent event) {
        subject.onNext(event);
    }

    @Override
    protected void subscribeActual(Observer<? super ActivityEvent> observer) {
        subject.subscribe(observer);
    }
}
