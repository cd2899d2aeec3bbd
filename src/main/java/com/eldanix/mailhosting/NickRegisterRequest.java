package com.eldanix.mailhosting;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Регистрация по нику: ник, данные учётки, запасная почта и ответ капчи. {@code website} —
 * поле-ловушка, люди его не видят и не заполняют. Ник здесь не проверяется — это делает
 * {@link NickRules} на сервере.
 */
@Getter
@Setter
public class NickRegisterRequest {

    @Size(max = 200)
    private String nick;

    @NotBlank
    @Size(min = 1, max = 60)
    private String name;

    @NotBlank
    @Size(min = 6, max = 64)
    @Pattern(
            regexp = "^[\\p{Graph}]{6,64}$",
            message = "The password must contain 6\u201364 visible characters with no spaces."
    )
    private String password;

    @Size(max = 320)
    private String recoveryEmail;

    @Size(max = 32)
    private String phone;

    /** ALTCHA payload: Base64 of the JSON with the solved number. */
    @Size(max = 4096)
    private String captcha;

    private String website;

    private Boolean isDarkMode = false;

    @Size(max = 5)
    private String lang;

    @Size(max = 16)
    private List<String> acceptedConsents;
}
