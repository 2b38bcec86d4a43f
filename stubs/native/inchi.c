/*
 * Stand-in for the native InChI library "inchi" (libinchi.so) that beldetia.marvin.modules.Inchi
 * loads; it replaces that outside library with a small JNI glue.
 * Inchi.callInchiC gets the argument list of the inchi-1 command: input file, output file, log
 * file, problem file, then -options. The glue hands it on to the inchi_main program of Debian's
 * libinchi-bin. inchi_main cannot restore a structure from InChI (-OutputSDF), so for that option
 * the glue reads the input InChI/AuxInfo with libinchi's Get_inchi_Input_FromAuxInfo and writes
 * the SDfile itself.
 * Build: gcc -shared -fPIC -I$JDK/include -I$JDK/include/linux inchi.c -linchi -o libinchi.so
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/wait.h>
#include <inchi_api.h>

static void throwIO(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/io/IOException");
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

/* Writes the structure of the InChI/AuxInfo in file in as an SDfile to out; errors go to prb. */
static int outputSdf(const char *in, const char *out, const char *prb) {
    FILE *f = fopen(in, "rb");
    if (f == NULL) return -1;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *text = calloc(n + 1, 1);
    if (fread(text, 1, n, f) != (size_t)n) n = 0;
    fclose(f);

    inchi_Input inp;
    InchiInpData data;
    memset(&inp, 0, sizeof(inp));
    memset(&data, 0, sizeof(data));
    data.pInp = &inp;
    int ret = Get_inchi_Input_FromAuxInfo(text, 0, 0, &data);
    free(text);
    if ((ret != inchi_Ret_OKAY && ret != inchi_Ret_WARNING) || inp.num_atoms == 0) {
        FILE *p = fopen(prb, "w");
        if (p != NULL) {
            fprintf(p, "%s\n", data.szErrMsg[0] ? data.szErrMsg : "cannot read InChI AuxInfo");
            fclose(p);
        }
        Free_inchi_Input(&inp);
        return 0;
    }

    FILE *o = fopen(out, "w");
    if (o == NULL) {
        Free_inchi_Input(&inp);
        return -1;
    }
    int i, j, k, nb = 0;
    /* a bond may be listed by one or both of its atoms: count it once */
    for (i = 0; i < inp.num_atoms; i++) {
        for (j = 0; j < inp.atom[i].num_bonds; j++) {
            int m = inp.atom[i].neighbor[j], dup = 0;
            for (k = 0; m < i && k < inp.atom[m].num_bonds; k++)
                if (inp.atom[m].neighbor[k] == i) dup = 1;
            if (!dup) nb++;
        }
    }
    fprintf(o, "\n  InChI\n\n%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", inp.num_atoms, nb);
    for (i = 0; i < inp.num_atoms; i++) {
        inchi_Atom *a = &inp.atom[i];
        fprintf(o, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
                a->x, a->y, a->z, a->elname);
    }
    for (i = 0; i < inp.num_atoms; i++) {
        for (j = 0; j < inp.atom[i].num_bonds; j++) {
            int m = inp.atom[i].neighbor[j], dup = 0;
            for (k = 0; m < i && k < inp.atom[m].num_bonds; k++)
                if (inp.atom[m].neighbor[k] == i) dup = 1;
            if (dup) continue;
            int st = inp.atom[i].bond_stereo[j], a1 = i, a2 = m;
            if (st < 0) { /* the sharp end is at the other atom */
                st = -st;
                a1 = m;
                a2 = i;
            }
            fprintf(o, "%3d%3d%3d%3d  0  0  0\n", a1 + 1, a2 + 1, inp.atom[i].bond_type[j], st);
        }
    }
    for (i = 0; i < inp.num_atoms; i++) {
        inchi_Atom *a = &inp.atom[i];
        if (a->charge != 0) fprintf(o, "M  CHG  1 %3d %3d\n", i + 1, a->charge);
        if (a->radical != 0) fprintf(o, "M  RAD  1 %3d %3d\n", i + 1, a->radical);
        if (a->isotopic_mass > 0 && a->isotopic_mass < ISOTOPIC_SHIFT_FLAG - ISOTOPIC_SHIFT_MAX)
            fprintf(o, "M  ISO  1 %3d %3d\n", i + 1, a->isotopic_mass);
    }
    fprintf(o, "M  END\n$$$$\n");
    fclose(o);
    Free_inchi_Input(&inp);
    return 0;
}

/* Runs inchi_main with the given arguments, its console output dropped; returns its exit code. */
static int runProgram(char **argv) {
    pid_t pid = fork();
    if (pid < 0) return -1;
    if (pid == 0) {
        int nul = open("/dev/null", O_WRONLY);
        if (nul >= 0) {
            dup2(nul, 1);
            dup2(nul, 2);
        }
        execvp(argv[0], argv);
        _exit(127);
    }
    int status;
    if (waitpid(pid, &status, 0) < 0 || !WIFEXITED(status)) return -1;
    return WEXITSTATUS(status);
}

JNIEXPORT void JNICALL Java_beldetia_marvin_modules_Inchi_callInchiC(JNIEnv *env, jobject self,
                                                                       jobjectArray args) {
    jsize n = (*env)->GetArrayLength(env, args);
    char **argv = calloc(n + 2, sizeof(char *));
    int i, sdf = 0, rc;
    argv[0] = strdup("inchi_main");
    for (i = 0; i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, args, i);
        const char *c = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : "";
        argv[i + 1] = strdup(c);
        if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
        if (argv[i + 1][0] && strcmp(argv[i + 1] + 1, "OutputSDF") == 0) sdf = 1;
    }
    if (sdf && n >= 4) {
        rc = outputSdf(argv[1], argv[2], argv[4]);
    } else {
        rc = runProgram(argv);
    }
    for (i = 0; i <= n; i++) free(argv[i]);
    free(argv);
    if (rc == 127) throwIO(env, "inchi_main (package libinchi-bin) is not installed");
    else if (rc != 0) throwIO(env, "InChI conversion failed");
}
