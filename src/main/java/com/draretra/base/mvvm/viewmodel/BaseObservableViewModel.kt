/*
 * Lets a view model act as a data-binding Observable. Listeners added or removed through the two
 * callback methods are kept in one PropertyChangeRegistry, and the two notify methods send a
 * change to all of them, either for every property or for one field id.
 */
package com.draretra.base.mvvm.viewmodel

import android.app.Application
import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.AndroidViewModel

/**
 *Intro ：ViewModel基类，实现Observable接口
 */
open class BaseObservableViewModel(application: Application) : AndroidViewModel(application),
    Observable {
    private val callbacks: PropertyChangeRegistry = PropertyChangeRegistry()

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.remove(callback)
    }

    /**
     * 刷新所有属性
     */
    fun notifyChange() {
        // Field id 0 is the data-binding value meaning "all properties", so bound views
        // re-evaluate every expression.
        callbacks.notifyCallbacks(this, 0, null)
    }

    /**
     * 刷新具体属性，此方法会调用所有依赖该BR.xxx的属性
     *
     * @param fieldId 务必使用自动生成的BR（com.app.www.BR）
     */
    fun notifyPropertyChanged(fieldId: Int) {
        callbacks.notifyCallbacks(this, fieldId, null)
    }

}
