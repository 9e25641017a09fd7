package ru.renritec.rutubeplayer.ui.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.renritec.rutubeplayer.player.controller.RenritecPlayerPlaylistController;
import ru.renritec.rutubeplayer.player.controller.RtPlayerView;

/**
 * Основа фрагмента плеера (MVP): создаёт презентер в onCreate, подключает к нему себя как вид
 * с onStart по onStop и уничтожает презентер в onDestroy.
 * Фрагмент сохраняется при пересоздании активности (поворот экрана), поэтому презентер, а с ним
 * видео и позиция, живут, пока фрагмент не уйдёт совсем.
 * Написан на Java, чтобы {@link Fragment#getContext()} реализовал {@code RtPlayerView.context}.
 */
public abstract class RtMvpPlayerFragment extends Fragment implements RtPlayerView {

    @Nullable
    private RenritecPlayerPlaylistController presenter;

    /** Создаёт презентер; вызывается один раз в onCreate. */
    @NonNull
    public abstract RenritecPlayerPlaylistController onCreatePresenter(@NonNull Context context);

    /** Презентер; null до onCreate и после onDestroy. */
    @Nullable
    public RenritecPlayerPlaylistController getPresenter() {
        return presenter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        presenter = onCreatePresenter(requireContext());
    }

    /** Презентер получает вид и сразу передаёт ему накопленное состояние. */
    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.onAttachView(this);
        }
    }

    /** Пока фрагмент остановлен, состояние копится в презентере. */
    @Override
    public void onStop() {
        if (presenter != null) {
            presenter.onDetachView();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.onDestroy();
            presenter = null;
        }
        super.onDestroy();
    }
}
