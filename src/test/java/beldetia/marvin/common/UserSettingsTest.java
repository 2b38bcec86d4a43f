package beldetia.marvin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UserSettingsTest {

    @Test
    void reactionErrorSettingIsAnnouncedUnderItsOwnName() {
        UserSettings settings = new UserSettings();
        List<String> names = new ArrayList<>();
        settings.addPropertyChangeListener(e -> names.add(e.getPropertyName()));
        settings.setReactionErrorVisible(!settings.isReactionErrorVisible());
        assertEquals(List.of("reactionErrorVisible"), names);
    }
}
