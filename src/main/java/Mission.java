/**
 * Eight missions of three stages, mission m holding stages 3m to 3m + 2. status per mission: 0 not
 * reached, 1 open, 2 done. current is the mission being played, selected the one the finish
 * screen's Continue starts, progress the furthest mission reached.
 */
public class Mission {

    static int[] status;
    static int[][] stages;
    private static int current;
    private static int selected;
    private static int progress;
    static boolean finalStage;
    // Each briefing is split into segments by form feeds; each segment starts with its portrait digit.
    private static final String[] briefings = {
            "0Товарищ, приказ ясен: до рассвета мы должны войти в город. На дороге засели крупные силы противника, а обочины заминированы.\f1Понял. Пойду первым и расчищу путь. Гранаты беречь для заграждений.\f0Удачи, боец. Мы идём следом.",
            "0Разведка сообщает о колонне противника. Сосчитай их и не дай себя окружить.",
            "2Склады противника найдены. Приказ: уничтожить их.",
            "0Аэропорт противника нужно взорвать. Действуй скрытно.",
            "3Секретные документы ушли в Нанкин. Добудь их.",
            "0Наш корреспондент в плену. Найди три ключа и освободи его.",
            "2Колонна грузовиков идёт вдоль фронта. Отрежь её и уничтожь технику.",
            "3Генерал Исихара здесь. Это последнее задание: покончи с ним."};

    static void init() {
        status = new int[8];
        stages = new int[8][3];
        for (int m = 0; m < stages.length; m++) {
            for (int i = 0; i < 3; i++) {
                stages[m][i] = m * 3 + i;
            }
        }
    }

    static int getCurrent() {
        return current;
    }

    static void setCurrent(int mission) {
        current = mission;
    }

    static int getSelected() {
        return selected;
    }

    static int getProgress() {
        return progress;
    }

    static void setFinalStage(boolean last) {
        finalStage = last;
    }

    /**
     * Opens the mission and puts Stage on the given stage, or on the mission's first for -1.
     */
    void start(int mission, int stage) {
        current = mission;
        selected = mission;
        if (status[mission] == 0) {
            status[mission] = 1;
        }
        if (mission > progress) {
            progress = mission;
        }
        Stage.currentStage = stage == -1 ? stages[mission][0] : stage;
    }

    /**
     * A finished mission selects the next one and moves progress there; the last one stays, so the
     * epilogue follows it. Otherwise the mission's briefing opens, once per stage start, but not on
     * the sniper stage 14, where fire is the scope's shot and could never close it.
     */
    void refresh() {
        if (status[current] == 2) {
            if (current < status.length - 1) {
                selected = current + 1;
                progress = selected;
                status[selected] = 1;
            }
        } else if (!Stage.dialogShown && Stage.currentStage != 14) {
            Stage.dialogShown = true;
            Stage.initDialog(current, briefings[current]);
        }
    }

    /**
     * Forgets what only the stage being played knows.
     */
    void reset() {
        finalStage = false;
    }

    void resetAll() {
        init();
        current = 0;
        selected = 0;
        progress = 0;
        reset();
    }
}
