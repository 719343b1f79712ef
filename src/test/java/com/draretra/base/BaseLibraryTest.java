/*
 * Exercises a base library and its app resources, one independent test per part. The observable
 * view model must deliver changes until its callback is removed. The out-of-bounds layout managers
 * must survive a layout pass that counts more items than exist. A foreground service must emit its
 * lifecycle and end bindings on destroy. A content provider must capture the application context.
 * The data-binding mapper, the jsr310 deserializer singletons and the resource id holders must
 * resolve.
 */
package com.draretra.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import androidx.databinding.Observable;
import androidx.recyclerview.widget.RecyclerView;

import com.draretra.base.frame.service.BaseService;
import com.draretra.base.mvvm.viewmodel.BaseObservableViewModel;
import com.draretra.base.widget.recyleview.FixOOBGridLayoutManager;
import com.draretra.base.widget.recyleview.FixOOBLinearLayoutManager;
import com.fasterxml.jackson.datatype.jsr310.deser.DurationDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.JSR310StringParsableDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.MonthDayDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.OffsetTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.YearDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.YearMonthDeserializer;
import com.trello.rxlifecycle3.LifecycleTransformer;
import com.trello.rxlifecycle3.RxLifecycle;
import com.trello.rxlifecycle3.android.ActivityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.resources.ResourceIdHolderF;
import app.resources.ResourceIdHolderG;
import app.resources.ResourceIdHolderH;

/** The view model, layout managers, service, AppInit, mapper, jsr310 deserializers and resource holders. */
@RunWith(RobolectricTestRunner.class)
public class BaseLibraryTest {

    @Test
    public void viewModelNotifiesItsCallbacks() {
        BaseObservableViewModel model = new BaseObservableViewModel(RuntimeEnvironment.getApplication());
        List<Integer> fields = new ArrayList<>();
        Observable.OnPropertyChangedCallback callback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                // Every notification must name the model itself as its sender.
                assertSame(model, sender);
                fields.add(propertyId);
            }
        };
        model.addOnPropertyChangedCallback(callback);
        // notifyChange reports property id 0 for the whole object, so the expected list starts
        // with 0.
        model.notifyChange();
        model.notifyPropertyChanged(7);
        model.removeOnPropertyChangedCallback(callback);
        // Once the callback is removed, 8 must not arrive, so the list stays [0, 7].
        model.notifyPropertyChanged(8);
        assertEquals(Arrays.asList(0, 7), fields);
    }

    @Test
    public void layoutManagersSwallowALayoutError() {
        Context context = RuntimeEnvironment.getApplication();
        // The adapter holds two items while the layout pass still counts three.
        RecyclerView.Recycler recycler = new RecyclerView.Recycler(Arrays.asList(new View(context), new View(context)));
        RecyclerView.State state = new RecyclerView.State(3);
        // The managers must not let the two-versus-three mismatch escape. The test passes simply
        // by returning.
        new FixOOBLinearLayoutManager(context, null, 0, 0).onLayoutChildren(recycler, state);
        new FixOOBGridLayoutManager(context, null, 0, 0).onLayoutChildren(recycler, state);
    }

    /**
     * Routes the lifecycle hooks to the service's lifecycleDelegate. bindToLifecycle ends bindings
     * on DESTROY, the same as bindUntilEvent(DESTROY).
     */
    public static class WordService extends BaseService {
        @Override
        public io.reactivex.Observable<ActivityEvent> lifecycle() {
            return lifecycleDelegate;
        }

        @Override
        public <T> LifecycleTransformer<T> bindUntilEvent(ActivityEvent event) {
            return RxLifecycle.bindUntilEvent(lifecycleDelegate, event);
        }

        @Override
        public <T> LifecycleTransformer<T> bindToLifecycle() {
            return RxLifecycle.bindUntilEvent(lifecycleDelegate, ActivityEvent.DESTROY);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void serviceRunsInForegroundAndEmitsItsLifecycle() {
        ServiceController<WordService> controller = Robolectric.buildService(WordService.class);
        WordService service = controller.get();
        List<ActivityEvent> events = new ArrayList<>();
        // Both subscriptions are made before create(), so every lifecycle event from create onward
        // is recorded.
        service.lifecycle().subscribe(events::add);
        List<String> bound = new ArrayList<>();
        io.reactivex.subjects.PublishSubject<String> words = io.reactivex.subjects.PublishSubject.create();
        words.compose(service.<String>bindToLifecycle()).subscribe(bound::add);

        // One create and two startCommand calls, with start ids 1 and 2, yield CREATE and then
        // START twice.
        controller.create().startCommand(0, 1).startCommand(0, 2);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Pins the foreground notification id and the channel it is posted to. The channel must
        // also be registered with the NotificationManager.
        assertEquals(0x00010010, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("HT_PUSH_CHANEL_ID_SERVICE", notification.getChannelId());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("HT_PUSH_CHANEL_ID_SERVICE"));
        words.onNext("before");

        controller.destroy();
        // Destroy completes the bound stream, so after is dropped and only before reaches the
        // list.
        words.onNext("after");
        assertEquals(Arrays.asList(ActivityEvent.CREATE, ActivityEvent.START, ActivityEvent.START,
                ActivityEvent.DESTROY), events);
        assertEquals(Arrays.asList("before"), bound);
        // Destroying the service must also take it out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void appInitCapturesTheContext() {
        Application application = RuntimeEnvironment.getApplication();
        // The provider must be declared in the manifest under its authority, or
        // resolveContentProvider returns null.
        assertNotNull(application.getPackageManager().resolveContentProvider("com.draretra.app.appinit", 0));
        // Creating the provider is what fills the static AppInit.appContext that is read next.
        Robolectric.setupContentProvider(AppInit.class);
        assertEquals(application.getPackageName(), AppInit.appContext.getPackageName());
    }

    @Test
    public void mapperHasNoLayoutsAndChainsBaseAdapters() {
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        View view = new View(RuntimeEnvironment.getApplication());
        // The mapper knows no layout, so both the single-view and the view-array lookups return
        // null, even for an existing layout id.
        assertNull(mapper.getDataBinder(null, view, com.draretra.app.R.layout.default_empty_layout));
        assertNull(mapper.getDataBinder(null, new View[]{view}, com.draretra.app.R.layout.default_empty_layout));
        // The mapper's only dependency is the base adapters mapper.
        assertEquals(1, mapper.collectDependencies().size());
        assertTrue(mapper.collectDependencies().get(0)
                instanceof androidx.databinding.library.baseAdapters.DataBinderMapperImpl);
    }

    @Test
    public void jsr310SingletonsConstruct() {
        // Reading each static singleton forces its class to initialise. A failing static
        // initialiser would throw here, before assertNotNull runs.
        Object[] singletons = {DurationDeserializer.INSTANCE, LocalDateDeserializer.INSTANCE,
                LocalDateTimeDeserializer.INSTANCE, LocalTimeDeserializer.INSTANCE, MonthDayDeserializer.INSTANCE,
                OffsetTimeDeserializer.INSTANCE, YearDeserializer.INSTANCE, YearMonthDeserializer.INSTANCE,
                JSR310StringParsableDeserializer.PERIOD, JSR310StringParsableDeserializer.ZONE_ID,
                JSR310StringParsableDeserializer.ZONE_OFFSET};
        for (Object singleton : singletons) {
            assertNotNull(singleton);
        }
    }

    @Test
    public void resourceHoldersNameTheirResources() {
        Application application = RuntimeEnvironment.getApplication();
        // Each holder's resourceId must name a resource in the app package: a drawable, a view id,
        // and a layout that inflates.
        assertEquals("com.draretra.app:drawable/ic_launcher",
                application.getResources().getResourceName(ResourceIdHolderF.resourceId));
        assertEquals("com.draretra.app:id/btn_back_up",
                application.getResources().getResourceName(ResourceIdHolderG.resourceId));
        assertNotNull(android.view.LayoutInflater.from(application).inflate(ResourceIdHolderH.resourceId, null));
    }
}
